// STAND-IN: an OpID tag, played on Robolectric's Bluetooth shadows in place of the real tag. It
// advertises its service, takes a connection and serves C359FBF0-...: when the MDID it knows is
// written to FBF2 it notifies a random 16-byte challenge on FEF1, and it accepts the phone as
// authenticated when the phone writes back its own AES of the challenge with byte 15 plus one.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OpIDTag extends Peripheral {

    public static final String SERVICE = "C359FBF0-3F3F-41E3-A739-EF94CCBB8924";
    private static final String CHALLENGE = "C359FEF1-3F3F-41E3-A739-EF94CCBB8924";
    private static final String MDID = "C359FBF2-3F3F-41E3-A739-EF94CCBB8924";
    private static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;

    private final byte[] mdid;
    private final byte[] key;
    private byte[] challenge;
    private boolean authenticated;

    public OpIDTag(String name, String address, byte[] manufacturerData, byte[] mdid, byte[] key) {
        super(name, address, SERVICE, manufacturerData);
        this.mdid = mdid;
        this.key = key;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, CHALLENGE, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, MDID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        acceptConnections(service);
    }

    /** Whether the phone has answered the challenge of this connection. */
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    protected void onConnected() {
        challenge = null;
        authenticated = false;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(UUID.fromString(MDID))) {
            if (Arrays.equals(value, mdid)) {
                challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                notifyPhone(CHALLENGE, challenge.clone());
            }
        } else if (characteristic.equals(UUID.fromString(CHALLENGE)) && challenge != null) {
            byte[] expected = challenge.clone();
            expected[15]++;
            authenticated = Arrays.equals(value, aes(key, expected));
            if (!authenticated) {
                dropConnection(GATT_CONN_TERMINATE_PEER_USER);
            }
        }
    }

    static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
