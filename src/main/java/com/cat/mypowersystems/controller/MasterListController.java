/*
 * Keeps the singleton map from property code to CanProperty. CanRequestController reads this map
 * only when broadcastProperties rebuilds its polling list, so changes here show up in the next
 * list built.
 */
package com.cat.mypowersystems.controller;

import com.cat.mypowersystems.data_model.CanProperty;

import java.util.HashMap;

public class MasterListController {

    private static final MasterListController ourInstance = new MasterListController();
    private HashMap<String, CanProperty> propertyMasterList = new HashMap<>();

    public static MasterListController getInstance() {
        return ourInstance;
    }

    private MasterListController() {
    }

    public HashMap<String, CanProperty> getPropertyMasterList() {
        return propertyMasterList;
    }

    public void setPropertyMasterList(HashMap<String, CanProperty> propertyMasterList) {
        this.propertyMasterList = propertyMasterList;
    }

    /**
     * Keys each entry by the property's own code, replacing any entry with the same code.
     */
    public void updateProperty (CanProperty property) {
        this.propertyMasterList.put(property.getCode(), property);
    }
}
