/*
 * Holds the BLE service, read, write and descriptor UUID strings for a device family, with
 * subclasses supplying per-family values. One static instance is set by initializeDeviceConstant
 * or setDeviceConstants and read back by the no-argument getDeviceConstantsFromDeviceType. The
 * other lookups build a fresh instance from a device enum or a service UUID. Subclasses hide the
 * private UUID fields and override the getters, so values must be read through the getters.
 */
package com.cat.csmw_ble.utility;

import com.cat.csmw_ble.public_api.BLESupportedDevices;

import java.util.ArrayList;

public class DeviceConstants {
    /**
     * Shared selection, null until initializeDeviceConstant or setDeviceConstants runs.
     */
    private static DeviceConstants deviceConstants=null;

    /**
     * Base code never assigns this; only subclass overrides of getNotificationServiceUuidList fill
     * it, so the base getter returns null.
     */
    protected ArrayList<String> serviceUUIDList;

    private String SERVICE_UUID = "C359EDF0-3F3F-41E3-A739-EF94CCBB8924";

    private String RD_CHARACTERISTIC_UUID = "C359EDF2-3F3F-41E3-A739-EF94CCBB8924";

    private String WR_CHARACTERISTIC_UUID = "C359EDF1-3F3F-41E3-A739-EF94CCBB8924";

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902), used to switch
     * notifications on.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Replaces the shared instance; enum values not listed fall back to base defaults, and a null
     * argument throws NullPointerException from the switch.
     */
    public static void initializeDeviceConstant(BLESupportedDevices bleSupportedDevice)
    {
        switch (bleSupportedDevice)
        {
            case WTID:
                deviceConstants=new WTIDDeviceConstants();
                break;
            case OpID:
                deviceConstants=new OpIDDeviceConstants();
                break;
            case ECAP:
                deviceConstants=new ECAPDeviceConstants();
                break;
            case SmartCAN:
                deviceConstants=new SmartCanDeviceConstants();
                break;
            default:
                deviceConstants=new DeviceConstants();
                break;
        }
    }

    public static void setDeviceConstants(DeviceConstants deviceConstants)
    {
        DeviceConstants.deviceConstants = deviceConstants;
    }

    /**
     * The fallback instance is not stored, so until one is set each call returns a separate base
     * object.
     */
    public static DeviceConstants getDeviceConstantsFromDeviceType()
    {
        if(deviceConstants==null)
        {
           return new DeviceConstants();
        }
        else
        {
            return deviceConstants;
        }
    }
    /**
     * Builds a new instance and leaves the shared one untouched; the default case returns base
     * defaults.
     */
    public static DeviceConstants getDeviceConstantsFromDeviceType(BLESupportedDevices bleSupportedDevice)
    {
        DeviceConstants deviceConstants = null;
        switch (bleSupportedDevice)
        {
            case WTID:
                deviceConstants=new WTIDDeviceConstants();
                break;
            case OpID:
                deviceConstants=new OpIDDeviceConstants();
                break;
            case ECAP:
                deviceConstants=new ECAPDeviceConstants();
                break;
            case SmartCAN:
                deviceConstants=new SmartCanDeviceConstants();
                break;
            default:
                return new DeviceConstants();
        }
        return deviceConstants;
    }

    /**
     * Compares the given ID case-insensitively with each family's SERVICE_UUID in a fixed order
     * and returns a new instance for the first match, or null for a null or unmatched ID.
     */
    public static DeviceConstants getDeviceConstantsFromProfileID(String profileId)
    {
        if (profileId==null)
        {
            return null;
        }
        // Each check makes a throwaway subclass instance just to read its UUID through the
        // overridden getter.
        if(profileId.equalsIgnoreCase(new SmartCanDeviceConstants().getSERVICE_UUID()))
            return new SmartCanDeviceConstants();
        if(profileId.equalsIgnoreCase(new WTIDDeviceConstants().getSERVICE_UUID()))
            return new WTIDDeviceConstants();
        if(profileId.equalsIgnoreCase(new ECAPDeviceConstants().getSERVICE_UUID()))
            return new ECAPDeviceConstants();
        if(profileId.equalsIgnoreCase(new OpIDDeviceConstants().getSERVICE_UUID()))
            return new OpIDDeviceConstants();
        if(profileId.equalsIgnoreCase(new SmartCanEnrollmentDeviceConstant().getSERVICE_UUID()))
            return new SmartCanEnrollmentDeviceConstant();
        return null;

    }
    public ArrayList<String> getNotificationServiceUuidList()
    {
        return serviceUUIDList;
    }

    public String getSERVICE_UUID() {
        return SERVICE_UUID;
    }

    public  String getRD_CHARACTERISTIC_UUID() {
        return RD_CHARACTERISTIC_UUID;
    }

    public  String getWR_CHARACTERISTIC_UUID() {
        return WR_CHARACTERISTIC_UUID;
    }

    public  String getCLIENT_CHARACTERISTIC_CONFIG() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }
}
