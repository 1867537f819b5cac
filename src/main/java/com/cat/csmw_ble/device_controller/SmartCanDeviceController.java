/*
 * Runs a Bluetooth LE session with a SmartCAN peripheral. It enables notifications, authenticates
 * the user's MDID, keeps a rolling cipher text, sends masked CAN, diagnostic, role and application
 * requests, and turns notifications into parsed device data for the client. On CONNECTED,
 * notifications are enabled one characteristic at a time through onCompletedDescriptorWrite, and
 * the chain ends with an asset serial-number read; that serial seeds cipherText and drives the
 * MDID write. An accepted user-role notification then reports CONNECTED to the client through the
 * base class. Each verification-number notification replaces cipherText, and every later request
 * and response goes through Utility.bin_Xor with it. Diagnostic faults are requested one index per
 * successful write, collected in dignosticDataList, and delivered when the last one arrives or
 * when a 6000 ms main-looper timeout expires.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.SmartCanDeviceHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEApplicationDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticSummaryRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEUpdateDeviceRole;
import com.cat.csmw_ble.data_model.configuration_model.BLEWritePeripheralID;
import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.utility.CRCGenerator;
import com.cat.csmw_ble.utility.CryptoException;
import com.cat.csmw_ble.utility.CryptoUtils;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.csmw_ble.utility.Parser.SmartCanParser;
import com.cat.csmw_ble.utility.SmartCanDeviceConstants;
import com.cat.csmw_ble.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The isConnected, handler and deviceConstant members used below come from DeviceController. The
 * base class hears CONNECTED only after authentication succeeds, but it hears DISCONNECTED at
 * once.
 */
public final class SmartCanDeviceController extends DeviceController {
	private static final String TAG = SmartCanDeviceController.class.getSimpleName() + ": ";
	/**
	 * Faults parsed for the current diagnostic data request, in arrival order. The list is created
	 * on the first fault and set to null after each delivery.
	 */
	ArrayList<SmartCanDignosticData> dignosticDataList;
	/**
	 * Devices seen by OnConnectionStateChange, keyed by name and kept in insertion order. A
	 * device's entry is removed when it disconnects.
	 */
	protected Map<String, BLEDeviceData> connectedDeviceListCache;
	/**
	 * GATT status that didWriteOnCharacteristics treats as a successful write, the only status
	 * that advances the fault sequence.
	 */
	private static final int WRITE_GATT_SUCCESS = 0;
	/**
	 * One raw map holds both directions: Integer index to characteristic UUID, and UUID string to
	 * Integer index. setCharacteristicNotification rebuilds it on every CONNECTED.
	 */
	LinkedHashMap notificationCharacteristicMap;
	/**
	 * Last diagnostic data request. It is kept so didWriteOnCharacteristics can pace further fault
	 * requests and a cipher refresh can restart the sequence.
	 */
	private BLEDiagnosticDataRequestParams diagnosticDataRequestParams;
	private int faultCount;
	/**
	 * Number of faults the running diagnostic request expects. While it is 0,
	 * callFaultDataRequestByIndex and the diagnostic notification branch ignore input.
	 */
	private int requestFaultCount = 0;
	/**
	 * Faults received so far for the running request. When it equals requestFaultCount, the last
	 * fault has arrived.
	 */
	private int notifiedFaultCount = 0;
	/**
	 * Main-looper handler for the diagnostic timeout. It is created on each CONNECTED and set to
	 * null on DISCONNECTED; timerRunnable is the one timeout that may be pending.
	 */
	Handler timerHandler;
	Runnable timerRunnable;
	Handler userRoleReadTimerHandler;
	Runnable userRoleReadtimerRunnable;
	/**
	 * Set while diagnostic faults are being collected. It makes requestDeviceData refuse new
	 * requests with 1123 and keeps permission errors away from the base class.
	 */
	boolean isDiagnosticDataRequestRunning = false;
	
	/**
	 * Stream cipher text for de/encryption
	 */
	private byte[] cipherText = null;
	/**
	 * Last verification number handled, stored with its leading bytes overwritten by the CRC that
	 * was written back. A notification equal to this stored value is skipped as a duplicate.
	 */
	private byte[] randomVerificationNo = new byte[0];
	/**
	 * CRC most recently produced by generateCRC. generateCipherTextFromVerificationNo uses it to
	 * stamp randomVerificationNo.
	 */
	private byte[] crcBytes = new byte[0];
	
	/**
	 * Name of the device in the current session. It is set on CONNECTED, compared against the
	 * serial in requestAuthentication, and used by disconnect when given null.
	 */
	String connectedDeviceName = null;
	
	// Encryption key and MDID of current user
	byte[] encryptionKey = null;
	/**
	 * Both values are supplied by connect and must be non-null there. mdid is masked into the
	 * authentication write, and encryptionKey is used for every cipher refresh.
	 */
	byte[] mdid = null;
	/**
	 * Serial number received before authentication; it becomes the first cipherText of the
	 * session.
	 */
	byte[] engineSerialNo = null;
	
	/**
	 * Collection of device specific UUIDs
	 */
	SmartCanDeviceConstants smartCanDeviceConstant = new SmartCanDeviceConstants();
	
	/**
	 * Prepares the SmartCAN device constants and an empty device cache before delegating to the
	 * base class initializer.
	 */
	@Override
	public void initialize(Context context) {
		Logger.addRecordToLog(TAG + "initialize  context - " + context);
		DeviceConstants.initializeDeviceConstant(BLESupportedDevices.SmartCAN);
		deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
		connectedDeviceListCache = new LinkedHashMap<String, BLEDeviceData>();
		super.initialize(context);
	}
	
	@Override
	public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
		// Each call builds a new SmartCanDeviceHandler bound to the given controller.
		return new SmartCanDeviceHandler(deviceController);
	}
	
	@Override
	public String getProfileID() {
		// The service UUID doubles as the profile ID in every read, write and notification call in
		// this class.
		return smartCanDeviceConstant.getSERVICE_UUID();
	}	
	
	@Override
	public void connect(String deviceName, byte[] encryptionKey, byte[] mdid, boolean isAutoConnect) throws UnsupportedOperationException {
		try {
			Logger.addRecordToLog(TAG + "connect  deviceName - " + deviceName + " encryptionKey -  mdid - " + Arrays.toString(mdid)
					+ " autoConnect - " + isAutoConnect);
			
			// Missing credentials stop the call with error 1134, before any state is stored or a
			// link is started.
			if(mdid == null || encryptionKey == null) {
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1134));
				return;
			}
			
			// The credentials are kept for the whole session: mdid for the authentication write
			// and encryptionKey for each cipher refresh.
			this.encryptionKey = encryptionKey;
			this.mdid = mdid;
			DeviceConstants.initializeDeviceConstant(BLESupportedDevices.SmartCAN);
			// This only starts the link. Authentication continues from OnConnectionStateChange
			// once the state becomes CONNECTED.
			boolean isConnectionInitiated = BLEManager.getInstance().connect(deviceName, getProfileID());
			if(isConnectionInitiated) Logger.addRecordToLog(TAG + "connection started");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.addRecordToLog(TAG + "connect: " + e.getMessage());
		}
		
	}
	
	@Override
	public void disconnect(String deviceName) throws UnsupportedOperationException {
		Logger.addRecordToLog(TAG + "disconnect  deviceName - " + deviceName);
		BLEManager bleManager = BLEManager.getInstance();
		// A null name falls back to the session's device. Crypto and session state are cleared
		// either way, so a later connection must authenticate again.
		if(deviceName != null) {
			bleManager.disconnect(deviceName);
		} else {
			bleManager.disconnect(connectedDeviceName);
		}
		isConnected = false;
		cipherText = null;
		connectedDeviceName = null;
	}
	
	/**
	 * API to write MDID as verification no.
	 */
	private void writeVerificationMDID() {
		// Masks the stored MDID with the current cipherText and writes it to the verification
		// characteristic.
		byte[] writeInput = Utility.bin_Xor(mdid, cipherText);
		BLEManager.getInstance().writeData(this.getProfileID(), smartCanDeviceConstant.getWR_VERYFICATION_NO_AUTH_CHARACTERISTIC_UUID(), writeInput);
	}
	
	
	
	/**
	 * Writes the CRC of the given bytes, not the bytes themselves, to the verification
	 * characteristic.
	 */
	private void writeVerificationCRC(byte[] inputArr) {
		byte[] writeInput = generateCRC(inputArr);
		BLEManager.getInstance().writeData(this.getProfileID(), smartCanDeviceConstant.getWR_VERYFICATION_NO_AUTH_CHARACTERISTIC_UUID(), writeInput);	
	}
	
	/**
	 * API to generate CRC of input data
	 */
	private byte[] generateCRC(byte[] inputArr) {
		// A new generator is made per call. Its result also replaces crcBytes, which the cipher
		// refresh reads right after this write.
		CRCGenerator generator = new CRCGenerator();
		crcBytes = generator.generateCRCBytes(inputArr);
		return crcBytes;
	}
	
	/**
	 * API to derive the new cipher text from the verification no sent by the peripheral device
	 * 
	 * @param receivedData
	 */
	private void generateCipherTextFromVerificationNo(NotificationData receivedData) {
		// Compares against the CRC-stamped copy saved at the end of the previous refresh. A
		// repeated notification of that value leaves the key unchanged.
		if(randomVerificationNo != null && Arrays.equals(randomVerificationNo, receivedData.getNotificationDataBytes())) {
			Logger.addRecordToLog(TAG + " duplicate random number received CRC generation skipped.");
			return;
		}
		// The incoming number is first unmasked with the cipher text that is still in use.
		byte[] xoredRandomNo = Utility.bin_Xor(receivedData.getNotificationDataBytes(), cipherText);
		Logger.addRecordToLog("its dummy notification for verification no to keep connection alive. " + Utility.byteArrayToHex(xoredRandomNo));
		// While this flag is false, requestDeviceData rejects requests with error 1136.
		isCipherTextGenerated = false;
		// Example: if the unmasked bytes end in 0x41, that last byte is raised to 0x42 and the
		// block is encrypted with encryptionKey. A null result leaves cipherText null.
		cipherText = encryptVerificationNoToGetCipherText(encryptionKey, xoredRandomNo);
		// Only the CRC of the new cipher text is sent back to the device.
		writeVerificationCRC(cipherText);
		isCipherTextGenerated = true;
		// A diagnostic request interrupted by the refresh is sent again with its saved parameters.
		// faultRequestIndex and dignosticDataList are not reset, so the sequence continues from
		// the next unrequested fault.
		if(isDiagnosticDataRequestRunning) {
			writeDignosticDataRequest(diagnosticDataRequestParams.getFaultCount(), diagnosticDataRequestParams.getSourceComponent());
		}
		// The received bytes are copied and their first crcBytes.length bytes are replaced by the
		// CRC. The next duplicate check compares against this copy.
		randomVerificationNo = receivedData.getNotificationDataBytes().clone();
		System.arraycopy(crcBytes, 0, randomVerificationNo, 0, crcBytes.length);
	}

	/**
	 * Returns the encrypted block. It returns null for a null or all-zero 16-byte input, for a
	 * missing key, or when any exception is caught.
	 */
	private byte[] encryptVerificationNoToGetCipherText(byte[] encryptionKey , byte[] tempCipher) {
		byte[] newCipherText = null;
		try {
			// The null test comes after Arrays.equals, which returns false for a null argument, so
			// a null input still reaches the test and returns null.
			if ( Arrays.equals(tempCipher, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }) || tempCipher == null) {
				Logger.addRecordToLog(TAG + " receiveNotificationData Read bytes are 0 ");
				return null;
			}
			
			// Log read data in hex format
			if (tempCipher != null) {
				for ( int i =  0; i < tempCipher.length; i++ ) {
					Logger.addRecordToLog(TAG + String.format("%02X ", tempCipher[i]));
				}
				
				// The array is changed in place, and the byte cast makes 0xFF wrap to 0x00. An
				// input shorter than 16 bytes throws here, and the method returns null.
				tempCipher[15] = (byte) (tempCipher[15] + 1);
				
				if (encryptionKey != null) {
					newCipherText = encryptData(encryptionKey, tempCipher);
				}
				
			} else {
				Logger.addRecordToLog(TAG + " receiveNotificationData Read bytes are null");
			}
		} catch (Exception e) {
			Logger.addRecordToLog(TAG + " receiveNotificationData: " + e.getMessage());
		}
		return newCipherText;
	}
	
	/**
	 * Logs the first 16 input bytes, so shorter input throws before encryption and the exception
	 * goes to the caller. A CryptoException is printed and null is returned.
	 */
	private byte[] encryptData(byte[] encriptionkey, byte[] originalData) {
		byte[] encryptedData = null;
		try {
			Logger.addRecordToLog(TAG + "encryptData : Input byte: " + String.format("%02X ", originalData[0]) + " " + String.format("%02X ", originalData[1]) + " " + String.format("%02X ", originalData[2]) + " " + String.format("%02X ", originalData[3]) + " " + String.format("%02X ", originalData[4]) + " " + String.format("%02X ", originalData[5]) + " " + String.format("%02X ", originalData[6]) + " " + String.format("%02X ", originalData[7]) + " " + String.format("%02X ", originalData[8]) + " " + String.format("%02X ", originalData[9]) + " " + String.format("%02X ", originalData[10]) + " " + String.format("%02X ", originalData[11]) + " " + String.format("%02X ", originalData[12]) + " " + String.format("%02X ", originalData[13]) + " " + String.format("%02X ", originalData[14]) + " " + String.format("%02X ", originalData[15]));
			
			encryptedData = CryptoUtils.encrypt(encriptionkey, originalData);
			
			Logger.addRecordToLog(TAG + "---------Input byte encrypted");
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		return encryptedData;
	}
	
	/**
	 * Requests and responses use the same Utility.bin_Xor call with cipherText, so one function
	 * both masks and unmasks.
	 */
	private byte[] encryptRequestUsingCipherText(byte[] cipher , byte[] inputRequest) {
		return Utility.bin_Xor(inputRequest, cipher);
	}
	
	private byte[] decryptNotificationResponseData(NotificationData receivedData) {
		return Utility.bin_Xor(receivedData.getNotificationDataBytes(), cipherText);
	}
	
	@Override
	public void receiveNotificationData(NotificationData receivedData) {
		// Routes a notification by comparing its characteristic UUID, ignoring case, with each
		// known UUID. Unknown characteristics are ignored, and any exception is logged without
		// reaching the caller.
		try {
			Logger.addRecordToLog(TAG + " receiveNotificationData: notificationData -" + receivedData.getNotificationDataBytes());
			Logger.addRecordToLog(TAG + " receiveNotificationData:  received data for characteristic " + receivedData.getCharacteristicUUID());
			
			SmartCanDeviceConstants deviceConstants = new SmartCanDeviceConstants();
			// Uses the first connected cached device, or a fresh empty record when none is
			// connected.
			BLESmartCanDeviceData message = (BLESmartCanDeviceData) getConnectedDeviceData(connectedDeviceListCache);
			
			if(message == null) {
				message = new BLESmartCanDeviceData();
			}
			
			SmartCanParser parser = new SmartCanParser();
			Logger.addRecordToLog(TAG + " receiveNotificationData:  Recevied notificationn data:" + Arrays.toString(receivedData.getNotificationDataBytes()));
			// A verification number rotates the cipher text and sends nothing to the client.
			if(receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getVERIFICATION_NO_CHARACTERISTIC_UUID())) {
				generateCipherTextFromVerificationNo(receivedData);
			} 
			
			else if ( receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID())) {
				// Before authentication, the serial number starts the MDID exchange; afterwards it
				// is parsed and passed on as asset data. Only this branch and the verification
				// branch use the raw bytes without unmasking.
				if ( isConnected == false){
					requestAuthentication(mdid, receivedData.getNotificationDataBytes());
				} else {
					Logger.addRecordToLog(TAG + "Smart Can AssestSerial No data. " + Arrays.toString(receivedData.getNotificationDataBytes()));
					notifyConnectedDeviceData(parser.parseSmartCanAssetData(receivedData.getNotificationDataBytes()));
				}
			} 
			
			// CAN data notification
			else if ( receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_CHARACTERISTIC_UUID())) {
				// Payloads from the CAN, summary, fault, role, ack, peripheral-ID and app-data
				// characteristics are all unmasked with cipherText before parsing.
				byte[] decrypted = decryptNotificationResponseData(receivedData);
				Logger.addRecordToLog(TAG + " receiveNotificationData:  received notification for CAN data Char " +Arrays.toString(receivedData.getNotificationDataBytes()));
				notifyConnectedDeviceData(parser.parseSmartCanData(decrypted, message));
			}
			
			// Diagnostic summary notification
			else if ( receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID())) {
				Logger.addRecordToLog(TAG + " receiveNotificationData:  received notification for diagnostic summry Char" +Arrays.toString(receivedData.getNotificationDataBytes()));
				
				notifyConnectedDeviceData(parser.parseSmartCanDignosticSummery(decryptNotificationResponseData(receivedData), message));
			}
			
			// Diagnostic data notification
			else if ( receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID())) {
				Logger.addRecordToLog(TAG + " receiveNotificationData:  received notification for diagnostic data Char" + Arrays.toString(receivedData.getNotificationDataBytes()));
				Logger.addRecordToLog(TAG + " receiveNotificationData:  notifiedFaultCount " + notifiedFaultCount + " requestFaultCount " + requestFaultCount);
				// Faults are accepted only while a request is running. After sendDiagnosticData
				// resets requestFaultCount to 0, late notifications fall through to the else
				// branch. Example: with 3 faults requested, the third notification raises
				// notifiedFaultCount to 3 and triggers delivery.
				if (notifiedFaultCount <= requestFaultCount && requestFaultCount !=0) {
					Logger.addRecordToLog(TAG + " receiveNotificationData:  current no of faults returned are less than total fault count, current falut count: " + notifiedFaultCount);
					if (dignosticDataList == null){
						dignosticDataList = new ArrayList<>();
					}
					byte[] decrypteData = decryptNotificationResponseData(receivedData);
					dignosticDataList.add(parser.parseSmartCanDignosticData(decrypteData, message));
					notifiedFaultCount ++;
					
					// Each fault restarts the 6000 ms timeout. Delivery therefore happens either
					// on the last fault or 6 s after the most recent one.
					startDiagnosticDataTimerAfterEveryDiagnisticNotification();
					
					if (notifiedFaultCount == requestFaultCount) {
						isDiagnosticDataRequestRunning = false;
						Logger.addRecordToLog(TAG + " receiveNotificationData:  diagnostic data lock released and responce data called");
						Logger.addRecordToLog(TAG + " receiveNotificationData:  last fault received sending all faults to application. total faults sent to client : " + dignosticDataList.size());
						// Delivery resets the counters and the list before the pending timeout is
						// cancelled.
						sendDiagnosticData(message);
						try {
							timerHandler.removeCallbacks(timerRunnable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// A fault that arrives outside a running request clears both counters.
					notifiedFaultCount = 0;
					requestFaultCount = 0; 
				}
			} 
			
			else if (receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_USERID_ROLE_CHARACTERISTIC_UUID())) {
				byte[] userRoleId = decryptNotificationResponseData(receivedData);
				Logger.addRecordToLog(TAG + "Smart Can User Role Data. " + Arrays.toString(userRoleId));
				sendUserRoleData(userRoleId, parser);
			}
			
			else if (receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID())) {
				byte[] writeData = decryptNotificationResponseData(receivedData);
				Logger.addRecordToLog(TAG + "Smart Can Write Ack Data. " + Arrays.toString(writeData));
				notifyConnectedDeviceData(parser.parseSmartCanWriteAcknowledgement(writeData));
			}
			
			else if (receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_PERIPHERAL_ID_CHARACTERISTIC_UUID())) {
				byte[] peripheralId = decryptNotificationResponseData(receivedData);
				Logger.addRecordToLog(TAG + "Smart Can PeripheralId data. " + Arrays.toString(peripheralId));
				notifyConnectedDeviceData(parser.parseSmartCanPeripheralIDData(peripheralId));
			}
			
			else if(receivedData.getCharacteristicUUID().equalsIgnoreCase(deviceConstants.getRD_APP_DATA_RESPONSE_CHARACTERISTIC_UUID())) {
				byte[] appData = decryptNotificationResponseData(receivedData);
				notifyConnectedDeviceData(parser.parseSmartCanAppData(appData));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.addRecordToLog(TAG + " receiveNotificationData Crash : " + e.getMessage());
		}
	}
	
	/**
	 * API call to inform API response for authentication
	 */
	private void reportSuccessfulAuthentication() {
		// Acts only before the session is authenticated, so later role notifications do not repeat
		// the CONNECTED callback.
		if(isConnected == false) {
			invalidateUserRoleReadTimer();
			sendStateConnectedToConnectionCallback();
		}
	}

	/**
	 * Request User Role Data handler function
	 * 
	 * @param userRoleId
	 * @param parser
	 */
	private void sendUserRoleData(byte[] userRoleId, SmartCanParser parser) {
		try {
			// Byte 6 of the unmasked payload selects the outcome. The listed values report errors,
			// 0xF9 triggers the MDID comparison, and any other value counts as success. A payload
			// shorter than 7 bytes throws, and the exception is only printed.
			if(userRoleId[6] == (byte) 0xFA) {
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1125));
			} else if(userRoleId[6] == (byte) 0xFB) {
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1126));
			} else if(userRoleId[6] == (byte) 0xFC) {
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1127));
			} else if(userRoleId[6] == (byte) 0xFD) {
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1128));
			} else if(userRoleId[6] == (byte) 0x00){
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1130));
			} else if(userRoleId[6] == (byte) 0xF9) {
				validateVerificationMDID(userRoleId);
			} else {
				// Authentication is reported first, so the client receives CONNECTED before the
				// parsed role data.
				reportSuccessfulAuthentication();
				notifyConnectedDeviceData(parser.parseSmartCanUserRoleID(userRoleId));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sub API to verify mdid after successful verification no exchange
	 * 
	 * @param userId
	 */
	private void validateVerificationMDID(byte[] userId) {
		byte[] requestedMDID = null;
		try {
			// Takes the first 6 bytes as the MDID echoed by the device. Callers reach this only
			// with at least 7 bytes.
			requestedMDID = Arrays.copyOfRange(userId, 0, 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both outcomes go through handler.reportError: 1131 when the echoed bytes equal this
		// user's mdid, 19 otherwise.
		if ( Arrays.equals(mdid, requestedMDID)) {
			handler.reportError(BLEManager.getInstance().createErrorJSONObject(1131));
		} else {
			handler.reportError(BLEManager.getInstance().createErrorJSONObject(19));
		}
	}

	/**
	 * ReadDiagnistic data handler
	 * 
	 * @param message
	 */
	private void sendDiagnosticData(BLESmartCanDeviceData message) {
		// A null record returns early and leaves the counters and list untouched.
		if ( message == null ) {
			return;
		}
		// Sends the collected faults on the shared device record as a diagnostic-data
		// notification.
		message.setCanRequestType(RequestDataType.ECAN_DIAGNO_DATA);
		message.setIsNotification(true);
		message.setDignosticDataList(dignosticDataList);
		notifyConnectedDeviceData(message);
		// The list is detached after notifying, and the counters and faultRequestIndex are reset
		// so the next request starts from index 1.
		message.setDignosticDataList(null);
		dignosticDataList = null;
		notifiedFaultCount = 0;
		requestFaultCount = 0;
		faultRequestIndex =1;
	}
	
	@Override
	public void OnConnectionStateChange(String deviceName, BLEConnectionState state, JSONObject errorObj) {
		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  deviceName - " + deviceName + " state - " + state + " errorObj - " + errorObj);
		// Any pending user-role timeout is cancelled on every state change.
		invalidateUserRoleReadTimer();
		// An uncached device is first stored as connected. On DISCONNECTED this entry is removed
		// again below.
		if (!connectedDeviceListCache.containsKey(deviceName)) {
			BLEDeviceData device = new BLESmartCanDeviceData(this);
			device.setConnected(true);
			device.setLastSeen(new Date());
			device.setName(deviceName);
			connectedDeviceListCache.put(deviceName, device);
		}
		// getDeviceDataFromDeviceName never returns null. For an uncached name it returns a new
		// record that is not in the cache.
		BLEDeviceData connectedDevice = getDeviceDataFromDeviceName(deviceName, connectedDeviceListCache);
		// CONNECTED is not passed to the base class here. The client hears it from
		// sendStateConnectedToConnectionCallback once authentication succeeds.
		if (state == BLEConnectionState.CONNECTED) {
			connectedDeviceName = deviceName;
			Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device connected");
			if (connectedDevice != null) {
				connectedDevice.setConnected(true);
			}else{
				Logger.addRecordToLog(TAG + "Connected Device Name is not valid");
			}
			isDiagnosticDataRequestRunning = false;
			
			// Starts the chain of notification enables that ends with the serial-number read.
			setCharacteristicNotification();
			
			// Each connection gets a fresh main-looper handler to carry the diagnostic timeout.
			timerHandler = new Handler(Looper.getMainLooper());
		} else if (state == BLEConnectionState.DISCONNECTED) {
			Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device disConnected");
			if (connectedDevice!= null) {
				connectedDevice.setConnected(false);
				connectedDevice.setLastSeen(new Date());
			}else{
				Logger.addRecordToLog(TAG +" Disconnected Device Name is not valid");
			}
			
			// Cancelling first keeps a pending diagnostic delivery from firing after teardown. A
			// null handler throws here, and the exception is only printed.
			try {
				timerHandler.removeCallbacks(timerRunnable);
			} catch (Exception e) {
				e.printStackTrace();
			}
			timerHandler = null;
			// Session, crypto and cache state are cleared before the base class is told, so a
			// reconnect must authenticate again.
			isConnected = false;
			cipherText = null;
			connectedDeviceName = null;
			connectedDeviceListCache.remove(deviceName);
			super.OnConnectionStateChange(deviceName, state, errorObj);
		} else {
			Logger.addRecordToLog(TAG +" state unknown");
		}
	}

	/**
	 * Exceptions from cancelling are printed, and the handler reference is cleared in every case.
	 */
	private void invalidateUserRoleReadTimer() {
		Logger.addRecordToLog("Invalidating User Role Read Timer.");
		try {
			if(userRoleReadtimerRunnable != null) {
				userRoleReadTimerHandler.removeCallbacks(userRoleReadtimerRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		userRoleReadTimerHandler = null;
	}
	
	/**
	 * API call to inform call back registered by client of current connection state
	 */
	private void sendStateConnectedToConnectionCallback() {
		Logger.addRecordToLog(TAG + " sendStateConnectedToConnectionCallback: " + "User ID notification received, connection call back triggered.");
		// isConnected is set before the base callback runs. A request issued from inside that
		// callback therefore already passes the connection check in requestDeviceData.
		isConnected = true;
		super.OnConnectionStateChange(connectedDeviceName, BLEConnectionState.CONNECTED, null);
	}
	
	/**
	 * Request engine serial No for identifying device
	 */
	private byte[] getEngineSerialNo(){
		// Starts a read of the serial-number characteristic, which the serial branch of
		// receiveNotificationData handles. Callers in this class ignore the returned bytes.
		return BLEManager.getInstance().readData(getProfileID(), smartCanDeviceConstant.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID());
	}
	
	/**
	 * API for authentication request for connection
	 * 
	 * @param mDid
	 *            current user mdid
	 * @param serialNo
	 *            Serial no read from the peripheral
	 */
	private void requestAuthentication(byte[] mDid, byte[] serialNo) {
		// Acts only while cipherText is null, so the serial number seeds the key once per session.
		if (cipherText == null) {
			engineSerialNo = serialNo;
			// A missing serial number ends the session with no error reported.
			if ( engineSerialNo == null ) {
				disconnect(connectedDeviceName);
				return;
			}
			// The serial must equal the device name after its first 3 characters, as bytes in the
			// default charset. Example: a device named ABC12345 must report the bytes of 12345; a
			// mismatch disconnects and reports 1135.
			if ( !Arrays.equals(serialNo, connectedDeviceName.substring(3).getBytes())) {
				disconnect(connectedDeviceName);
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1135));
			} else {
				// The serial number becomes the first cipher text. The MDID masked with it is
				// written to the MDID authentication characteristic.
				cipherText = engineSerialNo;
				byte[] writeInput = Utility.bin_Xor(mDid, cipherText);
				BLEManager.getInstance().writeData(this.getProfileID(), smartCanDeviceConstant.getWR_MDID_AUTH_CHARACTERISTIC_UUID(), writeInput);
			}
		} else {
			Logger.addRecordToLog(TAG + " Encrypted Mdid with serialNo" );
		}
		
	}
	
	// Maps index to characteristic UUID and back; notifications are enabled one after another
	private void setCharacteristicNotification(){
		// Rebuilt on each connection, so a later session starts again from index 0.
		notificationCharacteristicMap  = new LinkedHashMap();
		SmartCanDeviceConstants deviceConstants = new SmartCanDeviceConstants();
		
		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for Verification no.");
		// Order: verification number, user role, diagnostic summary, CAN data, diagnostic data,
		// write ack, app data. onCompletedDescriptorWrite uppercases the UUID before lookup, so
		// these UUID keys must be stored in upper case.
		notificationCharacteristicMap.put( 0,  deviceConstants.getVERIFICATION_NO_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put(deviceConstants.getVERIFICATION_NO_CHARACTERISTIC_UUID(), 0);

		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for User ID and User Role.");
		notificationCharacteristicMap.put( 1,  deviceConstants.getRD_USERID_ROLE_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put(deviceConstants.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), 1);
		
		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for dignostics summry");
		notificationCharacteristicMap.put( 2,  deviceConstants.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put(deviceConstants.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(), 2);
		
		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for can data");
		notificationCharacteristicMap.put(3, deviceConstants.getRD_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put( deviceConstants.getRD_CHARACTERISTIC_UUID(), 3);
		
		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set charachetristic notification for dignostics data");
		notificationCharacteristicMap.put(4, deviceConstants.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put(deviceConstants.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(), 4);
		
		Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set charachetristic notification for Write Ack data");
		notificationCharacteristicMap.put(5, deviceConstants.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put(deviceConstants.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID(), 5);
		
		notificationCharacteristicMap.put(6, deviceConstants.getRD_APP_DATA_RESPONSE_CHARACTERISTIC_UUID());
		notificationCharacteristicMap.put(deviceConstants.getRD_APP_DATA_RESPONSE_CHARACTERISTIC_UUID(), 6);
		
		// Only index 0 is enabled here. Each further enable waits for the previous descriptor
		// write to complete.
		BLEManager.getInstance().setCharacteristicNotification(getProfileID(), (String) notificationCharacteristicMap.get(0), true);
	}
	
	@Override
	public void onCompletedDescriptorWrite(String serviceUUID, String characteristicUUID, int charStatus, JSONObject errorObj) {
		// Example: completion for index 2 enables index 3, and completion for index 6 ends the
		// chain with the serial-number read.
		int notificationIndex = (Integer) notificationCharacteristicMap.get(characteristicUUID.toUpperCase());
		if ( notificationIndex == 6){
			getEngineSerialNo();
		}
		else
			BLEManager.getInstance().setCharacteristicNotification(getProfileID(), (String) notificationCharacteristicMap.get(notificationIndex + 1), true);
	}
	
	@Override
	public List<BLEDeviceData> getConnectedDeviceList() {
		// Returns a new list of the cached records still flagged as connected, in insertion order.
		Logger.addRecordToLog(TAG + "getConnectedDeviceList:");
		List<BLEDeviceData> list = new ArrayList<>();
		for (BLEDeviceData device : connectedDeviceListCache.values()) {
			if (device.isConnected()) {
				list.add(device);
			}
		}
		return list;
	}
	
	/**
	 * Returns the first connected record in insertion order, or a fresh uncached record when none
	 * is connected, so callers never receive null.
	 */
	private BLEDeviceData getConnectedDeviceData(Map<String, BLEDeviceData> connectedDeviceList) {
		Logger.addRecordToLog(TAG + "getConnectedDeviceData:  connectedDeviceListCache - " + connectedDeviceList);
		for (String key : connectedDeviceList.keySet()) {
			if (connectedDeviceList.get(key).isConnected()) {
				return connectedDeviceList.get(key);
			}
		}
		return new BLESmartCanDeviceData();
	}
	
	/**
	 * Scans by name, ignoring case; deviceName must be non-null. An unknown name yields a fresh
	 * record that is not in the cache.
	 */
	private BLEDeviceData getDeviceDataFromDeviceName(String deviceName, Map<String, BLEDeviceData> connectedDeviceList) {
		Logger.addRecordToLog(TAG + "getDeviceDataFromDeviceName:  connectedDeviceListCache - " + connectedDeviceList + " deviceName - " + deviceName);
		for (String key : connectedDeviceList.keySet()) {
			if ( deviceName.equalsIgnoreCase(key)) {
				return connectedDeviceList.get(key);
			}
		}
		return new BLESmartCanDeviceData();
	}
	
	/**
	 * Blocks the calling thread for 100 ms. An interrupt ends the sleep early and is only logged.
	 */
	private void sleepThread() {
		try {
			Thread.sleep(100, 0);
		} catch (InterruptedException e) {
			Logger.addRecordToLog(TAG + e.getMessage());
		}
	}
	
	// Write SPN request
	public void readSPN(CanRequestPropertyID canRequestObject, final int sourceAddress) {
		
		try {
			// Builds one CAN read request and sends it masked to the write characteristic. The
			// reply arrives on the CAN data notification.
			Logger.addRecordToLog(TAG + "readSPN:  canRequestObject - " + canRequestObject);
			byte[] spnBytes = Utility.toByteArray(canRequestObject.getSpn());
			byte[] pidBytes = Utility.toByteArray(canRequestObject.getPid());
			byte[] pgnBytes = Utility.toByteArray(canRequestObject.getPgn());
			// These values and the source address are cast to byte, so values above 255 keep only
			// their low 8 bits; for example, 300 becomes 44.
			byte[] spnStartByteBytes = Utility.toByteArray((byte) canRequestObject.getSpnStartByte());
			byte[] SpnStartBitBytes = Utility.toByteArray((byte) canRequestObject.getSpnStartBit());
			byte[] SpnSizeBytes = Utility.toByteArray((byte) canRequestObject.getSpnResponceSize());
			byte[] pidSizeBytes = Utility.toByteArray((byte) canRequestObject.getPidResponceSize());
			byte[] sourceBytes = Utility.toByteArray((byte) sourceAddress);
			
			// Buffer order: PGN, SPN, SPN start byte, SPN start bit, SPN size, PID, PID size,
			// source address. Each offset is the sum of the lengths of the fields before it.
			byte[] writeInput = new byte[pgnBytes.length + spnBytes.length + pidBytes.length + spnStartByteBytes.length+ SpnStartBitBytes.length + SpnSizeBytes.length + pidSizeBytes.length+sourceBytes.length];
			System.arraycopy(pgnBytes, 0, writeInput, 0, pgnBytes.length);
			System.arraycopy(spnBytes, 0, writeInput, pgnBytes.length, spnBytes.length);
			System.arraycopy(spnStartByteBytes, 0, writeInput, pgnBytes.length + spnBytes.length,spnStartByteBytes.length);
			System.arraycopy(SpnStartBitBytes, 0, writeInput, pgnBytes.length + spnBytes.length+spnStartByteBytes.length,SpnStartBitBytes.length);
			System.arraycopy(SpnSizeBytes, 0, writeInput, pgnBytes.length + spnBytes.length+spnStartByteBytes.length+SpnStartBitBytes.length,SpnSizeBytes.length);
			// PID follows the SPN size field rather than the SPN, so its offset sums the five
			// earlier lengths.
			System.arraycopy(pidBytes, 0, writeInput, spnBytes.length + pgnBytes.length+spnStartByteBytes.length+SpnStartBitBytes.length+SpnSizeBytes.length,pidBytes.length);
			System.arraycopy(pidSizeBytes, 0, writeInput, spnBytes.length + pgnBytes.length+spnStartByteBytes.length+SpnStartBitBytes.length+SpnSizeBytes.length+pidBytes.length,pidSizeBytes.length);
			System.arraycopy(sourceBytes, 0, writeInput, spnBytes.length + pgnBytes.length+spnStartByteBytes.length+SpnStartBitBytes.length+SpnSizeBytes.length+pidBytes.length+pidSizeBytes.length,sourceBytes.length);
			
			Logger.addRecordToLog(TAG + "readSPN:  writeInput - " + Arrays.toString(writeInput));
			writeBleRequest(getProfileID(), smartCanDeviceConstant.getWR_CHARACTERISTIC_UUID(), writeInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void writeBleRequest(String profileId, final String charID, final byte[] writeInput) {
		// Masks the payload with the current cipherText and writes it. Exceptions are printed and
		// not passed to the caller.
		try {
			Logger.addRecordToLog(TAG + "writeBleRequest:  serviceUUID - " + profileId + " characteristicUUID - " + charID + " data - " + Arrays.toString(writeInput));
			
			Logger.addRecordToLog(TAG + "writeBleRequest:  can data request calling. diagnostic data not running");
			
			byte[] encryptRequest = encryptRequestUsingCipherText(cipherText, writeInput);
			BLEManager.getInstance().writeData(profileId, charID, encryptRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readCharacteristic(final String serviceUUID, final String charID ){
		// Maps a write characteristic to its paired read characteristic. Any other ID passes an
		// empty string to readData.
		Logger.addRecordToLog(TAG + "readCharacteristic:  serviceUUID - " + serviceUUID + " characteristicUUID - " + charID);
		SmartCanDeviceConstants deviceConstants = new SmartCanDeviceConstants();
		String readCharUUID = "";
		if ( charID.equalsIgnoreCase(deviceConstants.getWR_CHARACTERISTIC_UUID())) {
			readCharUUID = deviceConstants.getRD_CHARACTERISTIC_UUID();
		} else if ( charID.equalsIgnoreCase(deviceConstants.getWR_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID())) {
			readCharUUID = deviceConstants.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID();
		}else if (charID.equalsIgnoreCase(SmartCanDeviceConstants.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID())) {
			readCharUUID = deviceConstants.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID();
		}
		
		BLEManager.getInstance().readData(serviceUUID, readCharUUID);
	}

	// Write an digonostic summery request
	private void writeDignosticSummeryRequest(int timeGap, int sourceAddress) {
		try {
			Logger.addRecordToLog(TAG + "writeDignosticSummeryRequest:  inputValue - " + timeGap);
			// The payload is a fixed 0x01 followed by the source address as one byte; timeGap only
			// appears in the log.
			byte[] writeInput = { 0x01, (byte)sourceAddress };
			writeBleRequest(getProfileID(), smartCanDeviceConstant.getWR_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(), writeInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startDiagnosticDataTimerAfterEveryDiagnisticNotification () {
		try {
			// Any pending timeout is cancelled first, so at most one stays queued.
			timerHandler.removeCallbacks(timerRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int timeout = 6000;
		timerRunnable = new Runnable() {
			// Sends whatever diagnostic data has been received when the timeout expires
			@Override
			public void run() {
				isDiagnosticDataRequestRunning = false;
				Logger.addRecordToLog(TAG + "writeBleRequest:  readControllerSemafore - " + "tryAcquire attempt timed out. request semaphore was locked for 6000ms now released, sending all received diagnostic data");
				BLESmartCanDeviceData message = (BLESmartCanDeviceData) getConnectedDeviceData(connectedDeviceListCache);
				sendDiagnosticData(message);
			}
		};
		// Example: faults arriving at t and t+2000 ms leave a single timeout due at t+8000 ms.
		timerHandler.postDelayed(timerRunnable, timeout);
	}
	
	private void writeDignosticDataRequest(int faultCount, int sourceAddress){
		try {
			Logger.addRecordToLog(TAG + "writeDignosticDataRequest:  faultCount - " + faultCount);
			// A count below 1 reports 1134 and leaves the running flag and the counters unchanged.
			if(faultCount < 1){
				handler.reportError(BLEManager.getInstance().createErrorJSONObject(1134));
				return;
			}
			// The diagnostic notification branch and callFaultDataRequestByIndex both read these
			// values, so they are set before the first write.
			requestFaultCount = faultCount;
			isDiagnosticDataRequestRunning = true;
			// Replaces any pending timeout with a fresh 6000 ms one that covers the wait for the
			// first fault.
			timerHandler.removeCallbacks(timerRunnable);
			int timeout = 6000;
			timerRunnable = new Runnable() {

				// Sends whatever diagnostic data has been received when the timeout expires
				@Override
				public void run() {
					isDiagnosticDataRequestRunning = false;
					Logger.addRecordToLog(TAG + "writeBleRequest:  readControllerSemafore - " + "tryAcquire attempt timed out. request semaphore was locked for 6000ms now released, sending all received diagnostic data");
					BLESmartCanDeviceData message = (BLESmartCanDeviceData) getConnectedDeviceData(connectedDeviceListCache);
					sendDiagnosticData(message);
				}
			};
			
			timerHandler.postDelayed(timerRunnable, timeout);
			// Only the fault at faultRequestIndex is requested here. Later indexes follow from
			// didWriteOnCharacteristics.
			callFaultDataRequestByIndex(faultRequestIndex, sourceAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initiateWriteDiagnosticDataRequest(int faultCount,int sourceAddress) {
		// Starts a new request from index 1 with no faults kept. The resume path in the cipher
		// refresh keeps both instead.
		faultRequestIndex = 1;
		dignosticDataList = null;
		writeDignosticDataRequest( faultCount , sourceAddress);
	}
	
	private void callFaultDataRequestByIndex(int faultIndex, int sourceAddress){		
		// Stops once every index up to requestFaultCount has been written. Example: for 3 faults,
		// indexes 1, 2 and 3 go out on successive successful writes, and the fourth call finds 4 >
		// 3 and returns.
		if (faultRequestIndex > requestFaultCount){ 
			return;
		}		
		// Both bytes are cast to byte and then masked with cipherText.
		byte[] writeInput = { (byte) faultIndex, (byte)sourceAddress } ; // fault index and source address
		byte[] encryptRequest = encryptRequestUsingCipherText(cipherText, writeInput);
		BLEManager.getInstance().writeData(getProfileID(), SmartCanDeviceConstants.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(), encryptRequest);
		/*
		 * fault index starts from 1 in case of Diagnostic data request
		 */
		faultRequestIndex++;
	}
	
	// Request every CAN property in the list
	private void writeKeysForCanData(BLECanDataRequestParams deviceData)  {
		// Each property becomes its own write, sent back to back with the request's source
		// component.
		for(int j=0;j<deviceData.getCanPropertyIdList().size();j++) {
			readSPN(deviceData.getCanPropertyIdList().get(j), deviceData.getSourceComponent());
		}
	}
		
	@Override
	public void requestDeviceData(BLEAbstractRequestParameters deviceData) throws OperationNotSupported {
		// Checks run in this order: authenticated session (1133), settled cipher text (1136, sent
		// through OnErrorReceived), then no diagnostic collection in progress (1123).
		if (!isConnected) {
			handler.reportError(BLEManager.getInstance().createErrorJSONObject(1133));
			return;
		}
		if (!isCipherTextGenerated) {
			Logger.addRecordToLog(TAG + "writeBleRequest: Ciphertext generation process is running :Error code 16");
			OnErrorReceived(BLEManager.getInstance().createErrorJSONObject(1136));
			return;
		}
		if (isDiagnosticDataRequestRunning) {
			Logger.addRecordToLog(TAG + "writeBleRequest: Diagnostic data request is running:Error code 16");
			handler.reportError(BLEManager.getInstance().createErrorJSONObject(1123));
			return;
		}
		requestEncryptedDeviceData(cipherText, deviceData);
	}
	
	
	/**
	 * API to dispatch a request by its request type
	 * 
	 * @param additionalInput
	 * @param deviceData
	 */
	private void requestEncryptedDeviceData(byte[] additionalInput, BLEAbstractRequestParameters deviceData) {
		Logger.addRecordToLog(TAG + "requestEncryptedDeviceData:  deviceData - " + deviceData);
		// Each request type is cast to its matching parameter class, and types not listed are
		// ignored.
		switch (deviceData.getRequestType()) {
			case ECAN_DATA_REQ:
				BLECanDataRequestParams canRequestData = (BLECanDataRequestParams) deviceData;
				writeKeysForCanData(canRequestData);
				break;
			case ECAN_DIAGNO_DATA:
				BLEDiagnosticDataRequestParams diagnisticRequestData = (BLEDiagnosticDataRequestParams) deviceData;
				faultCount = diagnisticRequestData.getFaultCount();
				// Saved so didWriteOnCharacteristics can pace further fault requests and a cipher
				// refresh can restart them.
				diagnosticDataRequestParams = diagnisticRequestData;
				initiateWriteDiagnosticDataRequest(faultCount,diagnisticRequestData.getSourceComponent());
				break;
			case ECAN_DIAGNO_SUMRY:
				BLEDiagnosticSummaryRequestParams diagnisticSumRequestData = (BLEDiagnosticSummaryRequestParams) deviceData;
				// timeGap is fixed at 0 and only reaches a log line.
				int timeGap = 0;
				writeDignosticSummeryRequest(timeGap,diagnisticSumRequestData.getSourceComponent());
				break;
			case ASSET_SER_NO_REQ:
				getEngineSerialNo();
				break;
			case APP_DATA_REQ:
				BLEApplicationDataRequestParams appData = (BLEApplicationDataRequestParams) deviceData;
				this.writeApplicationDataRequest(appData);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void writeDeviceData(BLEAbstractWriteDeviceData data) throws OperationNotSupported {
		Logger.addRecordToLog(TAG + "writeDeviceData:  deviceData - " + data);
		if (!isConnected) {
			handler.reportError(BLEManager.getInstance().createErrorJSONObject(1133));
			return;
		}
		// Handles CAN data writes and role updates; other write types are ignored.
		switch (data.getWriteDataType()) {
			case ECAN_DATA_WRITE:
				BLECanWriteDeviceData canData = (BLECanWriteDeviceData) data;
				writeCanDataToA5S4(canData);
				break;
			case UPADTE_ROLE_WRITE:
				BLEUpdateDeviceRole updateRole = (BLEUpdateDeviceRole) data;
				updateRoleTOA5S4(updateRole);
				break;
			default:
				break;
		}
	}
	
	private byte[] readPeripheralIDRequest(){
		return BLEManager.getInstance().readData(this.getProfileID(), smartCanDeviceConstant.getRD_PERIPHERAL_ID_CHARACTERISTIC_UUID());
	}
	
	private void updateRoleTOA5S4(final BLEUpdateDeviceRole updateDeviceRole ){
		byte[] writeMobileRole= updateDeviceRole.getMobileDeviceID();
		byte[] writePeripheralRole= getUserRoleAsByte(updateDeviceRole.getUserRole());
		byte[] writeInput =  new byte[writeMobileRole.length + writePeripheralRole.length];
		// A role that maps to 0 sends and reports nothing. Example: ADMIN with a 6-byte mobile ID
		// gives a 7-byte payload ending in 1.
		byte[] checkarray = new byte[]{0};
		if(Arrays.equals(writePeripheralRole, checkarray)){

		}else{
			System.arraycopy(writeMobileRole, 0, writeInput, 0, writeMobileRole.length);
			System.arraycopy(writePeripheralRole, 0, writeInput, writeMobileRole.length	,	writePeripheralRole.length);
			Logger.addRecordToLog(TAG + "Update Role Write Input To A5S4. " + Arrays.toString(writeInput));
			writeBleRequest(this.getProfileID(), smartCanDeviceConstant.getWR_USERID_ROLE_CHARACTERISTIC_UUID(), writeInput);	
			
		}		
	}	
	
	private void updatePeripheralID(final BLEWritePeripheralID peripheralIDData ){
		// Copies the ID into a new array of the same length and sends it masked with cipherText.
		byte[] writePeripheralID = peripheralIDData.getPeripheralID();
		byte[] writeInput =  new byte[writePeripheralID.length];
		System.arraycopy(writePeripheralID, 0	,writeInput, 0, writePeripheralID.length);
		Logger.addRecordToLog(TAG + "Peripheral ID write input . " + Arrays.toString(writeInput));
		writeBleRequest(this.getProfileID(), smartCanDeviceConstant.getWR_PERIPHERAL_ID_CHARACTERISTIC_UUID(), writeInput);	
	}	
	
	
	/**
	 * ADMIN maps to 1, RESTRICTED to 2 and DELETE to 254 (0xFE). Any other role maps to 0, which
	 * updateRoleTOA5S4 treats as nothing to write.
	 */
	private byte[] getUserRoleAsByte(DeviceUserRole deviceRole) {
		switch(deviceRole) {
			case ADMIN:
				return new byte[] { 1 };
			case RESTRICTED:
				return new byte[] { 2 };
			case DELETE:
				return new byte[] { (byte) 254 };
			default:
				return new byte[] { 0 };
		}
	}
	
	/**
	 * SPN maps to 0 and PID to 1; anything else maps to 255, which is still sent as the type byte.
	 */
	private byte[] canPropertyDataTypeAsByte(CanPropertyDataType propertyType) {
		switch(propertyType) {
			case SPN:
				return new byte[] { 0 };
			case PID:
				return new byte[] { 1 };
			default:
				return new byte[] { (byte) 255 };
		}
	}
	
	private void writeCanDataToA5S4(final BLECanWriteDeviceData smartCanData) {
		byte[] canPropertyDataType = canPropertyDataTypeAsByte(smartCanData.getCanPropertyDataType());
		byte[] canPropertyId = Utility.toByteArray(smartCanData.getCanPropertyID());
		byte[] sourceComp = Utility.toByteArray((byte) smartCanData.getSourceComponent());
		byte[] canPropertySize = Utility.toByteArray((byte) smartCanData.getCanPropertyDataSize());
		byte[] propertyData = smartCanData.getCanPropertyData();
		// Null data sends nothing and reports nothing.
		if (propertyData == null) {
			return;
		}
		// Layout: type, property ID, source component, data size, then the data. The size byte is
		// the caller's value, not the data length.
		byte[] writeInput =  new byte[canPropertyDataType.length + canPropertyId.length + sourceComp.length + canPropertySize.length + propertyData.length];
		System.arraycopy(canPropertyDataType, 0	,writeInput, 0, canPropertyDataType.length);
		System.arraycopy(canPropertyId, 0, writeInput, canPropertyDataType.length, canPropertyId.length);
		System.arraycopy(sourceComp, 0, writeInput, canPropertyDataType.length + canPropertyId.length, sourceComp.length);
		System.arraycopy(canPropertySize, 0, writeInput, canPropertyDataType.length + canPropertyId.length  + sourceComp.length, canPropertySize.length);
		System.arraycopy(propertyData, 0, writeInput, canPropertyDataType.length + canPropertyId.length + sourceComp.length + canPropertySize.length , propertyData.length);
		Logger.addRecordToLog(TAG + "Smart Can data Write Input To A5S4. " + Arrays.toString(writeInput));
		writeBleRequest(getProfileID(), smartCanDeviceConstant.getWR_WRITE_DATA_REQ_CHARACTERISTIC_UUID(), writeInput);
	}
	
	private void writeApplicationDataRequest(final BLEApplicationDataRequestParams deviceData) {
		byte[] applicationDataID = Utility.toByteArray((byte) deviceData.getApplicationDataRequestID());
		// The length byte is the caller's value cast to byte, not computed from the data array
		// that follows it.
		byte[] applicationDataLength = Utility.toByteArray((byte) deviceData.getApplicationDataRequestLength());
		byte[] applicationRequestData = deviceData.getApplicationRequestData();
		byte[] writeInput =  new byte[applicationDataID.length + applicationDataLength.length + applicationRequestData.length];
		System.arraycopy(applicationDataID, 0	,writeInput, 0, applicationDataID.length);
		System.arraycopy(applicationDataLength, 0, writeInput, applicationDataID.length, applicationDataLength.length);
		System.arraycopy(applicationRequestData, 0, writeInput, applicationDataID.length  + applicationDataLength.length, applicationRequestData.length);
		Logger.addRecordToLog(TAG + "Smart Can data Write Input To A5S4. " + Arrays.toString(writeInput));
		writeBleRequest(this.getProfileID(), smartCanDeviceConstant.getWR_APP_DATA_REQ_CHARACTERISTIC_UUID(), writeInput);
	}
	
	/**
	 * On read/write not permitted errors the verification no is read again to refresh the cipher text
	 * 
	 * @param errorObj
	 */
	@Override
	public void OnErrorReceived(JSONObject errorObj) {
		try {
			Logger.addRecordToLog(TAG + "OnErrorReceived:  errorObj - " + errorObj.get("error_constant"));
			// Compares the error_constant value. A missing key throws JSONException, which is
			// printed, and the error is dropped.
			if ( errorObj.get("error_constant").equals("ERR_BLE_WRITE_NOT_PERMITTED") || errorObj.get("error_constant").equals("ERR_BLE_READ_NOT_PERMITTED")) {
				// Permission errors are not passed to the base class while diagnostic faults are
				// being collected.
				if ( isDiagnosticDataRequestRunning == false) {
					super.OnErrorReceived(errorObj);
				}
				readVerificationNo();
				// Cancelling the timeout stops a partial delivery. The request sent again after
				// the refresh posts a new timeout.
				timerHandler.removeCallbacks(timerRunnable);
			} else {
				super.OnErrorReceived(errorObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void didWriteOnCharacteristics(String characteristic_uuid, int status) {
		Logger.addRecordToLog(TAG + " didWriteOnCharacteristics: errorCode :" + status);
		// Any successful write, on any characteristic, advances the fault sequence once a
		// diagnostic request has been made. callFaultDataRequestByIndex returns at once while
		// requestFaultCount is 0.
		if(status == WRITE_GATT_SUCCESS && diagnosticDataRequestParams != null) {
			callFaultDataRequestByIndex(faultRequestIndex, diagnosticDataRequestParams.getSourceComponent());
		}
		// The base class is told of every write after the fault step.
		super.didWriteOnCharacteristics(characteristic_uuid, status);
	}
	
	private byte[] readVerificationNo(){
		Logger.addRecordToLog(TAG + " readVerificationNo: ");
		// Starts a read of the verification-number characteristic; callers here ignore the
		// returned bytes.
		return BLEManager.getInstance().readData(this.getProfileID(), smartCanDeviceConstant.getVERIFICATION_NO_CHARACTERISTIC_UUID());
	}
	

	/**
	 * Starts true, so requests are accepted before any verification number has arrived. Only
	 * generateCipherTextFromVerificationNo sets it to false.
	 */
	private boolean isCipherTextGenerated= true ;
	/**
	 * 1-based index of the next fault to request. initiateWriteDiagnosticDataRequest and
	 * sendDiagnosticData reset it to 1.
	 */
	private int faultRequestIndex = 1;

	/**
	 * Equals the last index in notificationCharacteristicMap.
	 */
	private final int MAX_NOTIFICATION_CHAR_COUNT = 6;
	@Override
	public void setEncryptionKey(byte[] encriptionKey) {
	}
}
