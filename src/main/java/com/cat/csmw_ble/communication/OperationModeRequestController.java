/*
 * Picks a replacement device controller and a service UUID string for a requested operational
 * mode. getControllerFromDeviceModeType reads the mode from the request, and a per-mode helper
 * switches on the device type and builds a new controller. swapControllerProperties then gives
 * that controller the callback registrations of the old one. Only SmartCAN with ENROLLMENT or
 * NORMAL yields a controller; every other combination yields null.
 */
package com.cat.csmw_ble.communication;

import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetModeData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetOperationalModeData;
import com.cat.csmw_ble.device_controller.SmartCanDeviceController;
import com.cat.csmw_ble.device_controller.SmartCanEnrollmentController;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.SmartCanDeviceConstants;
import com.cat.csmw_ble.utility.SmartCanEnrollmentDeviceConstant;

public class OperationModeRequestController {
    public DeviceController getControllerFromDeviceModeType(BLESupportedDevices deviceType, BLEDeviceSetModeData data, DeviceController oldController){
        // The request must be a BLEDeviceSetOperationalModeData or this cast throws
        // ClassCastException; a mode other than the two handled cases returns null.
        switch(((BLEDeviceSetOperationalModeData)data).getOperationalMode())
        {
            case ENROLLMENT:
                return  getEnrollmentDeviceController(deviceType, oldController);
            case NORMAL:
                return  getNormalDeviceController(deviceType, oldController);
            default:
                return null;
        }
    }

    /**
     * The device type plays no part here: ENROLLMENT reads the enrollment constants and NORMAL the
     * regular SmartCAN constants, each from a newly created constants object.
     */
    public String getServiceUUID(BLEDeviceSetModeData data){
        switch(((BLEDeviceSetOperationalModeData)data).getOperationalMode()) {
            case ENROLLMENT:
                return new SmartCanEnrollmentDeviceConstant().getSERVICE_UUID();
            case NORMAL:
                return new SmartCanDeviceConstants().getSERVICE_UUID();
            default:
                return null;
        }
    }

    private DeviceController getEnrollmentDeviceController(BLESupportedDevices deviceType, DeviceController oldController){
        switch (deviceType) {
            case SmartCAN:
                return swapControllerProperties(oldController, new SmartCanEnrollmentController());
            // ECAP, WTID and OpID fall through to default, so a mode request for them returns
            // null.
            case ECAP:
            case WTID:
            case OpID:
            default:
                return null;
        }
    }

    /**
     * Moves the data, connected-device, connection, error and scan callback registrations by
     * getter/setter pairs, so handlers registered before a mode change keep their place;
     * oldController must be non-null.
     */
    private DeviceController swapControllerProperties(DeviceController oldController, DeviceController newController){
        newController.setRegisteredCallbacks(oldController.getRegisteredCallbacks());
        newController.setRegisteredConnectedDeviceCallbacks(oldController.getRegisteredConnectedDeviceCallbacks());
        newController.setRegisteredConnectionCallbacks(oldController.getRegisteredConnectionCallbacks());
        newController.setRegisteredErrorCallbacks(oldController.getRegisteredErrorCallbacks());
        newController.setRegisteredScanCallbacks(oldController.getRegisteredScanCallbacks());
        return newController;
    }

    private DeviceController getNormalDeviceController(BLESupportedDevices deviceType, DeviceController oldController){
        switch (deviceType) {
            case SmartCAN:
                return swapControllerProperties(oldController, new SmartCanDeviceController());
            case ECAP:
            case WTID:
            case OpID:
            default:
                return null;
        }
    }
}
