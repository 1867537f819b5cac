package com.cat.csmw_ble.public_api.public_interface;

/**
 * A abstraction to provide BLE state at any given instance
 */
public interface BLEScanCallback {
    /**
     * Callback implementation to change UI and other context based on BT State
     * @param mBTScanState Current BT State
     */
    void onScanStateChanged(String mBTScanState);
}
