/*
 * Carries one BLE notification across Android process and component boundaries as a Parcelable. It
 * holds the raw notification bytes and the UUID of the characteristic that produced them.
 * Parceling writes the bytes first and then the UUID, and the Parcel constructor reads them back
 * in that same order.
 */
package com.cat.csmw_ble.data_model.NotificationModel;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable {

    private byte[] notificationDataBytes;
    private String characteristicUUID;

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public void setCharacteristicUUID(String characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that modifies it changes
     * this object's data.
     */
    public byte[] getNotificationDataBytes() {
        return notificationDataBytes;
    }

    public void setNotificationDataBytes(byte[] notificationDataBytes) {
        this.notificationDataBytes = notificationDataBytes;
    }

    public NotificationData() {

    }

    protected NotificationData(Parcel in) {
        // The read order must match writeToParcel exactly, bytes before the UUID string, or the
        // fields come back mismatched or corrupted.
        this.notificationDataBytes = in.createByteArray();
        characteristicUUID = in.readString();
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(notificationDataBytes);
        parcel.writeString(characteristicUUID);
    }
}
