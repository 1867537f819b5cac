/*
 * Groups everything a Smart CAN reading can carry: a notification flag, the request type, an
 * advertisement summary, a diagnostic summary, a list of diagnostic entries and a CAN property
 * value. Each part has its own setter, and any part never set stays null. The flag is the
 * exception and stays false. The controller reference is kept only when the one-argument
 * constructor is used.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.device_controller.SmartCanDeviceController;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;

import java.util.ArrayList;

/**
 * Data model class for Smart Can Device Data
 * {@link BLEDeviceData}
 */
public class BLESmartCanDeviceData extends BLEDeviceData
{
    /**
     * Starts false, so a reading counts as a notification only when setIsNotification(true) is
     * called.
     */
    boolean isNotification = false;
    RequestDataType canRequestType;
    SmartCanAdvertisementData smartCanAdvertisementData;
    SmartCanDiagnosticSumryData smartCanDiagnosticSumryData;
    /**
     * Stored by reference and null until set, not an empty list.
     */
    ArrayList<SmartCanDignosticData> dignosticDataList;
    CanPropertyData canPropertyData;
    /**
     * No getter exposes this in the class, and it stays null with the no-argument constructor.
     */
    private SmartCanDeviceController mSmartCanDeviceController;

    public BLESmartCanDeviceData(){

    }

    /**
     * The cast throws ClassCastException if the controller passed is not a
     * SmartCanDeviceController.
     */
    public BLESmartCanDeviceData(DeviceController controller) {

        mSmartCanDeviceController = (SmartCanDeviceController)controller;
    }
    public boolean isNotification() {
        return isNotification;
    }

    public void setIsNotification(boolean notification) {
        isNotification = notification;
    }

    public RequestDataType getCanRequestType() {
        return canRequestType;
    }

    public void setCanRequestType(RequestDataType canRequestType) {
        this.canRequestType = canRequestType;
    }


    public SmartCanAdvertisementData getSmartCanAdvertisementData() {
        return smartCanAdvertisementData;
    }

    public void setSmartCanAdvertisementData(SmartCanAdvertisementData smartCanAdvertisementData) {
        this.smartCanAdvertisementData = smartCanAdvertisementData;
    }

    public SmartCanDiagnosticSumryData getSmartCanDiagnosticSumryData() {
        return smartCanDiagnosticSumryData;
    }

    public void setSmartCanDiagnosticSumryData(SmartCanDiagnosticSumryData smartCanDiagnosticSumryData) {
        this.smartCanDiagnosticSumryData = smartCanDiagnosticSumryData;
    }

    public ArrayList<SmartCanDignosticData> getDignosticDataList() {
        return dignosticDataList;
    }

    public void setDignosticDataList(ArrayList<SmartCanDignosticData> dignosticDataList) {
        this.dignosticDataList = dignosticDataList;
    }

    public void setCanPropertyData(CanPropertyData canPropertyData){

        this.canPropertyData=canPropertyData;
    }
    public CanPropertyData getCanPropertyData(){

        return canPropertyData;
    }
}
