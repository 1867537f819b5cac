/*
 * Polls the SmartCAN device over BLE for a list of CAN properties, one at a time, and also runs
 * single diagnostic, diagnostic-summary and application-data requests that arrive as Cordova
 * arguments. requestCanData drives the polling: if the entry at nextRequestIndex is due, it sends
 * it, takes the lock and arms a timeout. When the timeout fires, it releases the lock and calls
 * requestCanData again. A request stored with setPendindRequest takes priority at the next
 * unlocked call: polling is aborted, the list is emptied, and the arguments are dispatched through
 * initiateCanRequest. The lock, the abort and isCanRequest flags, the list and the index are plain
 * fields that callers and timer threads both read and write.
 */
package com.cat.mypowersystems.controller;

import android.util.Log;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;
import com.cat.csmw_ble.data_model.configuration_model.BLEApplicationDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticSummaryRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.mypowersystems.PluginClass;
import com.cat.mypowersystems.data_model.CanProperty;
import com.cat.mypowersystems.data_model.CanRequest;
import com.cat.mypowersystems.utility.MPSConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanRequestController {
    private static final String LOG_TAG = "CAN_REQ_CONTROLLER";

    private static final CanRequestController ourInstance = new CanRequestController();
    /**
     * The master list is read only in configureRequestedCans, to turn codes into properties.
     */
    private MasterListController masterListController = MasterListController.getInstance();

    /**
     * Position in requestedCans of the next entry to poll, where -1 means there is nothing to
     * poll. It starts at 0.
     */
    private int nextRequestIndex;
    /**
     * This list is replaced rather than cleared, so a list obtained earlier from getRequestedCans
     * is not emptied.
     */
    private ArrayList<CanRequest> requestedCans = new ArrayList<>();
    /**
     * Fires after a request's timeout to release the lock and resume polling, and is replaced each
     * time it is armed.
     */
    private Timer requestTimer;
    /**
     * Paces the pause taken at the INVALID_PROPERTY marker entry.
     */
    private Timer invalidRequestTimer;

    private CordovaInterface cordova;
    /**
     * While this is true, requestCanData sends nothing from the list and setRequestTimer arms
     * nothing.
     */
    private boolean isCanRequest = false;
    /**
     * Set after a request is sent and cleared by the timeout, and requestCanData returns at once
     * while it is set.
     */
    private boolean isLocked = false;
    /**
     * Stops polling until broadcastProperties clears it.
     */
    private  boolean abortPropertyRequest;
    /**
     * Set by the summary and application-data requests and cleared when the request timer fires,
     * so it stays set for one timeout.
     */
    private boolean diagnosticSummaryRequested = false;
    /**
     * Cordova arguments to run in place of the next poll.
     */
    private CordovaArgs pendindRequest = null;

    private String engineName;

    public static CanRequestController getInstance() {
        return ourInstance;
    }

    /**
     * Placeholder with all-zero values used for the marker entry at the head of each list.
     * requestCanData checks the key before sending, so this property is not sent.
     */
    private CanProperty invalidProperty = new CanProperty("INVALID_PROPERTY", 0, 0, 0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0L, 0);

    public void setCordova(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaArgs getPendindRequest() {
        return pendindRequest;
    }

    /**
     * The next requestCanData call that finds the lock released drops the polling list and runs
     * these arguments instead.
     */
    public void setPendindRequest(CordovaArgs pendindRequest) {
        this.pendindRequest = pendindRequest;
    }

    public ArrayList <CanRequest> getRequestedCans() {
        return requestedCans;
    }

    public boolean isDiagnosticSummaryRequested() {
        return diagnosticSummaryRequested;
    }

    public void setDiagnosticSummaryRequested(boolean diagnosticSummaryRequested) {
        this.diagnosticSummaryRequested = diagnosticSummaryRequested;
    }

    public void setCanRequest(boolean canRequest) {
        this.isCanRequest = canRequest;
    }

    public boolean isAbortPropertyRequest() {
        return abortPropertyRequest;
    }

    public void setAbortPropertyRequest(boolean abortPropertyRequest) {
        this.abortPropertyRequest = abortPropertyRequest;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    public void lock() {
        setLocked(true);
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public void releaseLock() {
        setLocked(false);
    }

    /**
     * Builds a fresh list with the marker first, followed by each code found in the master list in
     * array order, and skips unknown codes. For example, codes ["A","X","B"] with X unknown give
     * [INVALID_PROPERTY, A, B], and duplicate codes give separate entries. With null codes the
     * list stays empty, and requestCanData then fails on get(0) and retries through its catch
     * block.
     */
    private void configureRequestedCans(JSONArray codes) throws JSONException {
        requestedCans = new ArrayList<>();
        if (codes != null) {
            CanRequest invalidRequest = new CanRequest("INVALID_PROPERTY", null, invalidProperty);
            this.requestedCans.add(invalidRequest);

            for (int i = 0; i < codes.length(); i++) {

                CanProperty canProperty = masterListController.getPropertyMasterList().get(codes.getString(i));

                if (canProperty != null) {
                    CanRequest canRequest = new CanRequest(codes.getString(i),null, canProperty);
                    this.requestedCans.add(canRequest);
                }
            }
        }
    }

    public void clearRequestedCans () {
        this.requestedCans = new ArrayList<>();
    }

    /**
     * Only sets the abort flag, so an in-flight request and its timer keep running, and the
     * timer's requestCanData call then sends nothing.
     */
    public void stopBroadcasting () {
        setAbortPropertyRequest(true);
    }

    /**
     * Cancels without replacing the field, and since a cancelled Timer cannot be scheduled again,
     * setRequestTimer always creates a new one.
     */
    public void clearRequestTimer() {
        if (this.requestTimer != null) {
            this.requestTimer.cancel();
        }
    }

    /**
     * Replaces any armed timer with a new Timer thread whose delay is timeout milliseconds. When
     * it fires, that thread clears the summary flag, releases the lock and calls requestCanData.
     * While isCanRequest is true nothing is armed, so a lock taken by a request method stays until
     * releaseLock is called.
     */
    public void setRequestTimer (int timeout) {
        if (!isCanRequest) {
            if (this.requestTimer != null) {
                this.requestTimer.cancel();
            }

            this.requestTimer = new Timer ("requestTimer");
            this.requestTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isDiagnosticSummaryRequested()){
                        setDiagnosticSummaryRequested(false);
                    }
                    releaseLock();
                    requestCanData();
                }
            }, timeout);
        }
    }

    /**
     * Only rebuilds the list and lets polling start again from its first entry. Nothing is sent
     * here. If the JSON fails partway, the entries added before the failure are kept and the engine
     * name is still set.
     */
    public void broadcastProperties(String engineName, JSONArray propertyCodes) {
        try {
            configureRequestedCans(propertyCodes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Index 0 is the marker, so a PROPERTY_REQUEST_CYCLE_BREAK pause comes before the first
        // real property is sent.
        this.nextRequestIndex = 0;
        // This re-enables polling after requestCanData set the flag while dispatching a pending
        // request.
        this.setAbortPropertyRequest(false);
        this.setEngineName(engineName);
    }

    /**
     * Advances with wrap-around. For a list of size 3, index 1 gives 2, and index 2 gives 0
     * because 3 <= 3. An empty or null list gives -1.
     */
    private void updateNextRequestIndex(int currentIndex) {
        if (this.requestedCans != null && this.requestedCans.size() > 0 ) {
            if (this.requestedCans.size() <= (currentIndex + 1)) {
                this.nextRequestIndex = 0;
            } else {
                this.nextRequestIndex = currentIndex + 1;
            }
        } else {
            this.nextRequestIndex = -1;
        }
    }

    public void requestCanData () {
        if (isLocked == true) {
            //Skip while a request is still in progress
            return;
        }
        // Cancelling first keeps an armed timeout from starting a second call on top of this one.
        this.clearRequestTimer();
        if ( this.pendindRequest != null ) {
            CordovaArgs pendingCanRequest = this.pendindRequest;
            this.pendindRequest = null;
            // For property requests broadcastProperties then clears this flag and resets the
            // index. For the other types, polling stays stopped, so the timeout their request
            // methods arm releases the lock but sends nothing more.
            this.setAbortPropertyRequest(true);
            this.clearRequestedCans();
            this.nextRequestIndex = -1;
            // broadcastProperties arms no timer, so a rebuilt list is polled when requestCanData
            // is next called.
            this.initiateCanRequest(pendingCanRequest);
        } else {
            if (!isCanRequest && !abortPropertyRequest) {
                if (nextRequestIndex != -1) {
                    try {
                        CanRequest request = this.requestedCans.get(this.nextRequestIndex);
                        // No request is sent and no lock is taken here, and the pause timer
                        // advances past the marker and polls again on its own thread.
                        if (request.getKey().equals("INVALID_PROPERTY")) {

                            //CAN CODE IS INVALID
                            if (this.invalidRequestTimer != null) {
                                // Cancelling the old timer means only one pause runs at a time.
                                this.invalidRequestTimer.cancel();
                            }

                            this.invalidRequestTimer = new Timer("invalidRequestTimer");
                            this.invalidRequestTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // nextRequestIndex is read when the timer fires, not when it
                                    // is scheduled.
                                    updateNextRequestIndex(nextRequestIndex);
                                    requestCanData();
                                }
                            }, MPSConstants.PROPERTY_REQUEST_CYCLE_BREAK);
                        } else {
                            Date lastRequestedDate = request.getLastRequestedDate();
                            long timeDiffer = 0;
                            if (lastRequestedDate != null) {
                                // Each timestamp is cut to whole seconds before subtracting, so
                                // the request frequency is compared as seconds. For example, a
                                // last request at 10.9 s and now at 12.1 s gives 12 - 10 = 2.
                                timeDiffer = (new Date().getTime() / 1000) - (lastRequestedDate.getTime() / 1000);
                            }

                            // An entry that has never been requested is sent at once.
                            if (lastRequestedDate == null || timeDiffer >= request.getCanProperty().getRequestFrequency()) {
                                //Time To Request
                                initiatePropertyRequest(request.getCanProperty());
                                request.setLastRequestedDate(new Date());
                                this.lock();
                                this.setRequestTimer(MPSConstants.PROP_REQ_TIMEOUT);
                                this.updateNextRequestIndex(nextRequestIndex);
                            } else {
                                // A not-yet-due entry is skipped on the same thread. Because the
                                // marker sits at index 0, wrap-around reaches it within one pass
                                // and its timer ends the recursion. For example, with [marker, A
                                // sent 2 s ago with frequency 5, B never sent] at index 1, A is
                                // skipped and B is sent.
                                updateNextRequestIndex(nextRequestIndex);
                                requestCanData();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG,"------- EXCEPTION @ REQUEST-CAN-DATA-METHOD  ---------");
                        e.printStackTrace();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                        this.setRequestTimer(MPSConstants.PROP_REQ_TIMEOUT);
                    }
                }
            }
        }
    }

    /**
     * Reads argument 1 as the engine name, 2 as the request type, 3 as an integer used as the
     * fault count, and 4 as a JSON array of codes. All of them are read before dispatch, so a
     * missing or mistyped argument throws JSONException, which is printed, and nothing is sent.
     */
    public void initiateCanRequest(CordovaArgs canRequest) {
        try {
            int specialRequestValue = canRequest.getInt(3);
            String engineName = canRequest.getString(1);
            String requestType = canRequest.getString(2);
            JSONArray codeArray = canRequest.getJSONArray(4);

            int requestTypeCode = -1;

            // A type string that matches none of the constants leaves the code at -1, which no
            // case below handles.
            switch (requestType) {
                case MPSConstants.UI_REQ_TYPE_PROPERTY : {requestTypeCode = 0; break;}
                case MPSConstants.UI_REQ_TYPE_DIAG_DATA : {requestTypeCode = 1; break;}
                case MPSConstants.UI_REQ_TYPE_DIAG_SUMMARY : {requestTypeCode = 2; break;}
                case MPSConstants.UI_REQ_TYPE_APP_DATA_REQUEST : {requestTypeCode = 3; break;}
            }


            switch (requestTypeCode) {
                case 0: {
                    //CAN_DATA
                    broadcastProperties(engineName, codeArray);
                    break;
                }
                case 1: {
                    //DIAGNOSTIC_DATA
                    int sourceComponent = getSourceComponentData(codeArray);
                    requestDiagnosticData(engineName, specialRequestValue, sourceComponent);
                    break;
                }
                case 2: {
                    int sourceComponent = getSourceComponentData(codeArray);
                    requestDiagnosticSummary(engineName, sourceComponent);
                    break;
                }
                case 3:{
                    // An empty array throws JSONException here, which is caught below.
                    JSONObject requestData = codeArray.getJSONObject(0);
                    requestRegistrationData(engineName,requestData);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits to the Cordova thread pool and returns at once. The BLE library reads the request
     * through the getters below, and the list holds exactly one property id. OperationNotSupported
     * is printed and dropped, and the caller's lock is still released by its timeout.
     */
    public void initiatePropertyRequest(final CanProperty canProp) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    PluginClass.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLECanDataRequestParams() {
                        @Override
                        public ArrayList<CanRequestPropertyID> getCanPropertyIdList() {
                            CanRequestPropertyID canRequestPropertyID = new CanRequestPropertyID();
                            ArrayList<CanRequestPropertyID> canRequestPropertyIDList = new ArrayList<CanRequestPropertyID>();
                            canRequestPropertyID.setPid(canProp.getPid());
                            canRequestPropertyID.setSpn(canProp.getSpn());
                            canRequestPropertyID.setPgn(canProp.getPgn());
                            canRequestPropertyID.setPidResponceSize(canProp.getPidResponseSize());
                            canRequestPropertyID.setSpnResponceSize(canProp.getSpnResponseSize());
                            canRequestPropertyID.setSpnStartBit(canProp.getSpnStartBit());
                            canRequestPropertyID.setSpnStartByte(canProp.getSpnStartByte());
                            canRequestPropertyIDList.add(canRequestPropertyID);
                            return canRequestPropertyIDList;
                        }

                        @Override
                        public BLEDeviceData getBLEDeviceData() {
                            BLEDeviceData bleDeviceData = new BLEDeviceData();
                            // The field is read when the library calls this getter, not when the
                            // request is submitted.
                            bleDeviceData.setName(CanRequestController.this.engineName);
                            return bleDeviceData;
                        }

                        @Override
                        public int getSourceComponent() {
                            return canProp.getSourceComponent();
                        }

                        @Override
                        public RequestDataType getRequestType() {
                            return RequestDataType.ECAN_DATA_REQ;
                        }
                    });

                } catch (OperationNotSupported operationNotSupported) {
                    operationNotSupported.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the first element as the source component, so ["12"] gives 12, and a null or empty
     * array gives 0. A non-numeric value throws NumberFormatException, which initiateCanRequest
     * does not catch.
     */
    private int getSourceComponentData(JSONArray codeArray) throws JSONException {
        if (codeArray != null && codeArray.length() > 0) {
            return Integer.parseInt(codeArray.getString(0));
        }
        return 0;
    }

    /**
     * The flag, the lock and the DIAG_SUMMARY_REQ_TIMEOUT timer are set on the calling thread
     * right after submission, not after the BLE call finishes.
     */
    private void requestDiagnosticSummary(final String engineName,int sourceComponent) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    PluginClass.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLEDiagnosticSummaryRequestParams() {
                        @Override
                        public BLEDeviceData getBLEDeviceData() {
                            BLEDeviceData bleDeviceData = new BLEDeviceData();
                            bleDeviceData.setName(engineName);
                            return bleDeviceData;
                        }

                        @Override
                        public int getSourceComponent() {
                            return sourceComponent;
                        }

                        @Override
                        public RequestDataType getRequestType() {
                            return RequestDataType.ECAN_DIAGNO_SUMRY;
                        }
                    });

                } catch (OperationNotSupported operationNotSupported) {
                    operationNotSupported.printStackTrace();
                }
            }
        });
        this.setDiagnosticSummaryRequested(true);
        this.lock();
        this.setRequestTimer(MPSConstants.DIAG_SUMMARY_REQ_TIMEOUT);
    }

    /**
     * The ID and length are read from the JSON object when the library asks for them, and a
     * missing key gives 0. The int cast unboxes an Integer, so a value of any other type throws
     * ClassCastException. This uses the same flag and timeout as the diagnostic summary.
     */
    private void requestRegistrationData(final String engineName,final JSONObject applicationCanRequest) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    PluginClass.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLEApplicationDataRequestParams() {
                        @Override
                        public int getApplicationDataRequestID() {
                            try {
                                return (int) applicationCanRequest.get("applicationRequestID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }

                        @Override
                        public int getApplicationDataRequestLength() {
                            try {
                                return (int) applicationCanRequest.get("applicationRequestLength");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }

                        @Override
                        public RequestDataType getRequestType() {
                            return RequestDataType.APP_DATA_REQ;
                        }

                        @Override
                        public byte[] getApplicationRequestData() {
                            return new byte[0];
                        }
                    });

                } catch (OperationNotSupported operationNotSupported) {
                    operationNotSupported.printStackTrace();
                }
            }
        });
        this.setDiagnosticSummaryRequested(true);
        this.lock();
        this.setRequestTimer(MPSConstants.DIAG_SUMMARY_REQ_TIMEOUT);
    }

    /**
     * faultCount comes from argument 3. Unlike the summary request, this one leaves the summary
     * flag untouched and uses DIAG_DATA_REQ_TIMEOUT.
     */
    private void requestDiagnosticData(final String engineName,final int faultCount,final int sourceComponent) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    PluginClass.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLEDiagnosticDataRequestParams() {
                        @Override
                        public BLEDeviceData getBLEDeviceData() {
                            BLEDeviceData bleDeviceData = new BLEDeviceData();
                            bleDeviceData.setName(engineName);
                            return bleDeviceData;
                        }

                        @Override
                        public int getSourceComponent() {
                            return sourceComponent;
                        }

                        @Override
                        public int getFaultCount() {
                            return faultCount;
                        }

                        @Override
                        public RequestDataType getRequestType() {
                            return RequestDataType.ECAN_DIAGNO_DATA;
                        }
                    });

                } catch (OperationNotSupported operationNotSupported) {
                    operationNotSupported.printStackTrace();
                }
            }
        });
        this.lock();
        this.setRequestTimer(MPSConstants.DIAG_DATA_REQ_TIMEOUT);
    }
}
