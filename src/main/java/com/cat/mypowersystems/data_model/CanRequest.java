/*
 * Pairs a CanProperty with a lookup key, the time it was last requested and the last raw value
 * received. Utility walks these requests through CanRequestController to find the factors for an
 * incoming response.
 */
package com.cat.mypowersystems.data_model;

import java.util.Date;

/**
 * Single instance represents a Can Property request.
 */

public class CanRequest {
    private String key;
    /**
     * Not set by the constructor, so it stays 0 until setLastCanValue is called.
     */
    private int    lastCanValue;
    private Date   lastRequestedDate;
    /**
     * Stores the reference it is given, not a copy, so changes to the CanProperty show through
     * here.
     */
    private CanProperty canProperty;

    public CanRequest(String key, Date lastRequestedDate, CanProperty canProperty) {
        this.key = key;
        this.lastRequestedDate = lastRequestedDate;
        this.canProperty = canProperty;

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getLastCanValue() {
        return lastCanValue;
    }

    public void setLastCanValue(int lastCanValue) {
        this.lastCanValue = lastCanValue;
    }

    public Date getLastRequestedDate() {
        return lastRequestedDate;
    }

    public void setLastRequestedDate(Date lastRequestedDate) {
        this.lastRequestedDate = lastRequestedDate;
    }

    public CanProperty getCanProperty() {
        return canProperty;
    }

    public void setCanProperty(CanProperty canProperty) {
        this.canProperty = canProperty;
    }
}
