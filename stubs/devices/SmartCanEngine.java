// STAND-IN: a SmartCAN engine module, played on Robolectric's Bluetooth shadows in place of the
// real module. It advertises engine hours, fault count and ECMs under the normal or the enrollment
// service, serves the GATT service C359EDF0-..., and speaks the protocol as the phone's
// controllers write it: the MDID and the CRC of the session's cipher text are checked with its own
// AES and CRC against the users it has enrolled, each request is decrypted with the cipher text
// and answered from what it holds (property values, faults, application data, users and roles),
// and in enrollment mode it hands out and enrolls a new MDID, role and key.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SmartCanEngine extends Peripheral {

    public static final String NORMAL_SERVICE = "C359EDF0-3F3F-41E3-A739-EF94CCBB8924";
    public static final String ENROLLMENT_SERVICE = "C359ECF0-3F3F-41E3-A739-EF94CCBB8924";
    public static final int ADMIN = 1;
    public static final int RESTRICTED = 2;
    private static final int DELETE = 0xFE;
    private static final int NO_SELF_DELETE = 0xFA;
    private static final int NO_OTHER_ADMIN = 0xFB;
    private static final int NOT_ADMIN = 0xFC;
    private static final int DUPLICATED = 0xFD;
    private static final int DELETED = 0x00;
    private static final int INVALID_MDID = 0xF9;
    private static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    private static final int SPN_CODE_TYPE = 2;

    private static final String VERIFICATION = "C359FEF1-3F3F-41E3-A739-EF94CCBB8924";
    private static final String MDID_AUTH = "C359FBF2-3F3F-41E3-A739-EF94CCBB8924";
    private static final String CAN_REQUEST = "C359EDF1-3F3F-41E3-A739-EF94CCBB8924";
    private static final String CAN_RESPONSE = "C359EDF2-3F3F-41E3-A739-EF94CCBB8924";
    private static final String SUMMARY_REQUEST = "C359EDF3-3F3F-41E3-A739-EF94CCBB8924";
    private static final String SUMMARY_RESPONSE = "C359EDF4-3F3F-41E3-A739-EF94CCBB8924";
    private static final String FAULT_REQUEST = "C359EDF5-3F3F-41E3-A739-EF94CCBB8924";
    private static final String FAULT_RESPONSE = "C359EDF6-3F3F-41E3-A739-EF94CCBB8924";
    private static final String SERIAL_NUMBER = "C359EDF7-3F3F-41E3-A739-EF94CCBB8924";
    private static final String USER_ROLE = "C359EDF9-3F3F-41E3-A739-EF94CCBB8924";
    private static final String USER_KEY = "C359EDFA-3F3F-41E3-A739-EF94CCBB8924";
    private static final String CAN_WRITE = "C359EDFB-3F3F-41E3-A739-EF94CCBB8924";
    private static final String CAN_WRITE_ACK = "C359EDFC-3F3F-41E3-A739-EF94CCBB8924";
    private static final String APP_REQUEST = "C359EDFD-3F3F-41E3-A739-EF94CCBB8924";
    private static final String APP_RESPONSE = "C359EDFE-3F3F-41E3-A739-EF94CCBB8924";
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int value = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 0x8000) != 0 ? (value << 1) ^ 0x1021 : value << 1;
            }
            CRC_TABLE[i] = value & 0xFFFF;
        }
    }

    private static final class User {
        final byte[] key;
        int role;

        User(byte[] key, int role) {
            this.key = key;
            this.role = role;
        }
    }

    private final byte[] serial;
    private final byte[] ecms;
    private final long engineHours;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> deletedUsers = new HashSet<>();
    private final Map<Long, byte[]> spnValues = new HashMap<>();
    private final Map<Long, byte[]> pidValues = new HashMap<>();
    private final List<int[]> faults = new ArrayList<>();
    private final Map<Integer, byte[]> applicationData = new HashMap<>();
    private boolean enrollmentMode;

    // The connection's state: cipher text, challenge, MDID being checked and signed-in MDID.
    private byte[] cipher;
    private byte[] challenge;
    private byte[] pendingMdid;
    private byte[] sessionMdid;
    private byte[] newMdid;
    private byte[] newKey;
    private int newRole;

    /**
     * An engine named "XXX" + serial number, with its hours and discovered ECMs (two bytes).
     */
    public SmartCanEngine(String name, String address, long engineHours, byte[] ecms) {
        super(name, address, NORMAL_SERVICE, new byte[6]);
        this.serial = name.substring(3).getBytes(StandardCharsets.US_ASCII);
        this.engineHours = engineHours;
        this.ecms = ecms;
        updateAdvertisement();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(NORMAL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notifyWrite = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
        for (String uuid : new String[] { VERIFICATION, USER_ROLE, USER_KEY }) {
            characteristic(service, uuid, notifyWrite);
        }
        for (String uuid : new String[] { MDID_AUTH, CAN_REQUEST, SUMMARY_REQUEST, FAULT_REQUEST, CAN_WRITE, APP_REQUEST }) {
            characteristic(service, uuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        for (String uuid : new String[] { CAN_RESPONSE, SUMMARY_RESPONSE, FAULT_RESPONSE, CAN_WRITE_ACK, APP_RESPONSE }) {
            characteristic(service, uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        characteristic(service, SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ).setValue(serial);
        acceptConnections(service);
    }

    public synchronized void enroll(byte[] mdid, byte[] key, int role) {
        users.put(hex(mdid), new User(key, role));
        deletedUsers.remove(hex(mdid));
    }

    /** The role of an enrolled MDID, or -1. */
    public synchronized int roleOf(byte[] mdid) {
        User user = users.get(hex(mdid));
        return user == null ? -1 : user.role;
    }

    public synchronized void setSpnValue(long spn, byte[] value) {
        spnValues.put(spn, value);
    }

    public synchronized void setPidValue(long pid, byte[] value) {
        pidValues.put(pid, value);
    }

    public synchronized void addFault(long spn, int fmi, int wci, int occurrences, int source) {
        faults.add(new int[] { (int) spn, fmi, wci, occurrences, source });
        updateAdvertisement();
    }

    public synchronized void setApplicationData(int requestId, byte[] payload) {
        applicationData.put(requestId, payload);
    }

    /** In enrollment mode the engine advertises the enrollment service and enrolls new users. */
    public synchronized void setEnrollmentMode(boolean enrollment) {
        enrollmentMode = enrollment;
        advertisedService = enrollment ? ENROLLMENT_SERVICE : NORMAL_SERVICE;
    }

    /** Advertised back to front: ECMs, fault count, then the engine hours in three bytes. */
    private void updateAdvertisement() {
        manufacturerData = new byte[] { (byte) engineHours, (byte) (engineHours >> 8), (byte) (engineHours >> 16),
                (byte) faults.size(), ecms[1], ecms[0] };
    }

    @Override
    protected synchronized void onConnected() {
        cipher = serial;
        challenge = null;
        pendingMdid = null;
        sessionMdid = null;
        newMdid = null;
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        String uuid = characteristic.toString().toUpperCase();
        byte[] plain = xor(value, cipher);
        if (enrollmentMode) {
            enrollmentStep(uuid, plain);
        } else if (uuid.equals(MDID_AUTH)) {
            checkMdid(plain);
        } else if (uuid.equals(VERIFICATION)) {
            checkCipherCrc(value);
        } else if (sessionMdid != null) {
            answer(uuid, plain);
        }
    }

    private void checkMdid(byte[] mdid) {
        if (!users.containsKey(hex(mdid))) {
            notifyPhone(USER_ROLE, xor(concat(mdid, deletedUsers.contains(hex(mdid)) ? DELETED : INVALID_MDID), cipher));
            return;
        }
        pendingMdid = mdid;
        sendVerificationNumber();
    }

    /** A new verification number; sent mid-session, it keeps the link alive and the phone's CRC renews the cipher. */
    public synchronized void sendVerificationNumber() {
        challenge = new byte[16];
        random.nextBytes(challenge);
        notifyPhone(VERIFICATION, xor(challenge, cipher));
    }

    private void checkCipherCrc(byte[] crc) {
        if (challenge == null) {
            return;
        }
        byte[] next = challenge.clone();
        next[15]++;
        byte[] nextCipher = OpIDTag.aes(users.get(hex(pendingMdid)).key, next);
        int expected = crc16(nextCipher);
        challenge = null;
        if (crc.length != 2 || ((crc[0] & 0xFF) << 8 | (crc[1] & 0xFF)) != expected) {
            dropConnection(GATT_CONN_TERMINATE_PEER_USER);
            return;
        }
        cipher = nextCipher;
        if (sessionMdid != null) {
            return;
        }
        sessionMdid = pendingMdid;
        notifyPhone(USER_ROLE, xor(concat(sessionMdid, users.get(hex(sessionMdid)).role), cipher));
    }

    private void answer(String uuid, byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request);
        switch (uuid) {
            case CAN_REQUEST: {
                in.getInt();
                long spn = in.getInt() & 0xFFFFFFFFL;
                in.get();
                in.get();
                in.get();
                long pid = in.getInt() & 0xFFFFFFFFL;
                in.get();
                int source = in.get() & 0xFF;
                boolean isSpn = spn != 0 && spnValues.containsKey(spn) || pid == 0;
                long id = isSpn ? spn : pid;
                byte[] held = (isSpn ? spnValues : pidValues).get(id);
                byte[] value = held == null ? new byte[0] : held;
                reply(CAN_RESPONSE, ByteBuffer.allocate(7 + value.length).put((byte) (isSpn ? 0 : 1)).putInt((int) id)
                        .put((byte) source).put((byte) value.length).put(value).array());
                break;
            }
            case SUMMARY_REQUEST: {
                int source = request[1] & 0xFF;
                reply(SUMMARY_RESPONSE, new byte[] { (byte) faultsOf(source).size(), SPN_CODE_TYPE, (byte) source, ecms[0], ecms[1] });
                break;
            }
            case FAULT_REQUEST: {
                int index = request[0] & 0xFF;
                List<int[]> sourceFaults = faultsOf(request[1] & 0xFF);
                if (index >= 1 && index <= sourceFaults.size()) {
                    int[] fault = sourceFaults.get(index - 1);
                    reply(FAULT_RESPONSE, ByteBuffer.allocate(9).put((byte) index).putInt(fault[0]).put((byte) fault[1])
                            .put((byte) fault[2]).put((byte) fault[3]).put((byte) fault[4]).array());
                }
                break;
            }
            case APP_REQUEST: {
                byte[] payload = applicationData.get(request[0] & 0xFF);
                payload = payload == null ? new byte[0] : payload;
                reply(APP_RESPONSE, ByteBuffer.allocate(2 + payload.length).put(request[0]).put((byte) payload.length).put(payload).array());
                break;
            }
            case USER_ROLE:
                changeRole(Arrays.copyOf(request, 6), request[6] & 0xFF);
                break;
            case CAN_WRITE: {
                boolean isSpn = request[0] == 0;
                long id = ByteBuffer.wrap(request, 1, 4).getInt() & 0xFFFFFFFFL;
                Map<Long, byte[]> values = isSpn ? spnValues : pidValues;
                boolean held = values.containsKey(id);
                if (held) {
                    values.put(id, Arrays.copyOfRange(request, 7, 7 + (request[6] & 0xFF)));
                }
                reply(CAN_WRITE_ACK, new byte[] { request[0], request[1], request[2], request[3], request[4], request[5], (byte) (held ? 1 : 0) });
                break;
            }
            default:
                break;
        }
    }

    /** An administrator changes or deletes a user; each refusal has its own role byte. */
    private void changeRole(byte[] target, int role) {
        User requester = users.get(hex(sessionMdid));
        User user = users.get(hex(target));
        int result;
        if (requester.role != ADMIN) {
            result = NOT_ADMIN;
        } else if (user == null) {
            result = deletedUsers.contains(hex(target)) ? DELETED : INVALID_MDID;
        } else if (role == DELETE) {
            result = Arrays.equals(target, sessionMdid) ? NO_SELF_DELETE : DELETE;
            if (result == DELETE) {
                users.remove(hex(target));
                deletedUsers.add(hex(target));
            }
        } else if (user.role == role) {
            result = DUPLICATED;
        } else if (user.role == ADMIN && adminCount() == 1) {
            result = NO_OTHER_ADMIN;
        } else {
            user.role = role;
            result = role;
        }
        reply(USER_ROLE, concat(target, result));
    }

    /** FBF2 ← FF×6 gives a new MDID and role, EDF9 ← 00×7 its key, EDFA ← 00×16 enrolls it. */
    private void enrollmentStep(String uuid, byte[] plain) {
        if (uuid.equals(MDID_AUTH) && Arrays.equals(plain, filled(6, 0xFF))) {
            newMdid = new byte[6];
            random.nextBytes(newMdid);
            newKey = new byte[16];
            random.nextBytes(newKey);
            newRole = users.isEmpty() ? ADMIN : RESTRICTED;
            notifyPhone(USER_ROLE, xor(concat(newMdid, newRole), cipher));
        } else if (uuid.equals(USER_ROLE) && newMdid != null && Arrays.equals(plain, new byte[7])) {
            notifyPhone(USER_KEY, xor(newKey, cipher));
        } else if (uuid.equals(USER_KEY) && newMdid != null && Arrays.equals(plain, new byte[16])) {
            enroll(newMdid, newKey, newRole);
            newMdid = null;
        }
    }

    private void reply(String characteristic, byte[] plain) {
        notifyPhone(characteristic, xor(plain, cipher));
    }

    private List<int[]> faultsOf(int source) {
        List<int[]> result = new ArrayList<>();
        for (int[] fault : faults) {
            if (fault[4] == source) {
                result.add(fault);
            }
        }
        return result;
    }

    private int adminCount() {
        int admins = 0;
        for (User user : users.values()) {
            admins += user.role == ADMIN ? 1 : 0;
        }
        return admins;
    }

    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc << 8) ^ CRC_TABLE[((crc >> 8) ^ b) & 0xFF]) & 0xFFFF;
        }
        return crc;
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    private static byte[] concat(byte[] mdid, int role) {
        byte[] result = Arrays.copyOf(mdid, mdid.length + 1);
        result[mdid.length] = (byte) role;
        return result;
    }

    private static byte[] filled(int length, int value) {
        byte[] result = new byte[length];
        Arrays.fill(result, (byte) value);
        return result;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
