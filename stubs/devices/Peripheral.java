// STAND-IN: a Bluetooth LE peripheral, played on Robolectric's Bluetooth shadows in place of a
// real device. It advertises its name, service and manufacturer data to the phone's running scans
// and, when it takes connections, serves a GATT service and sees each write the phone makes.
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

public class Peripheral {

    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 250;
    private static final int COMPANY_ID = 0xFFFF;
    private static final long ROUND_TRIP_MS = 20;

    protected final String name;
    protected final String address;
    protected String advertisedService;
    protected byte[] manufacturerData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattService service;
    // Like most peripherals, it does not advertise while a phone is connected.
    private volatile boolean connected;

    public Peripheral(String name, String address, String advertisedService, byte[] manufacturerData) {
        this.name = name;
        this.address = address;
        this.advertisedService = advertisedService;
        this.manufacturerData = manufacturerData;
    }

    /**
     * Advertises now and then every 250 ms of the main looper's clock.
     */
    public void startAdvertising() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                advertiseOnce();
                mainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
    }

    /**
     * Hands one advertising packet to each running scan whose filters let it through.
     */
    private void advertiseOnce() {
        if (connected) {
            return;
        }
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisingPacket()), -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /** The advertising data as it goes over the air: flags, 128-bit service, name, maker data. */
    private byte[] advertisingPacket() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        addField(packet, 0x01, new byte[] { 0x06 });
        UUID uuid = UUID.fromString(advertisedService);
        addField(packet, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        addField(packet, 0x09, name.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream maker = new ByteArrayOutputStream();
        maker.write(COMPANY_ID & 0xFF);
        maker.write(COMPANY_ID >> 8);
        maker.write(manufacturerData, 0, manufacturerData.length);
        addField(packet, 0xFF, maker.toByteArray());
        return packet.toByteArray();
    }

    private static void addField(ByteArrayOutputStream packet, int type, byte[] data) {
        packet.write(data.length + 1);
        packet.write(type);
        packet.write(data, 0, data.length);
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * From now on a connection to this device reaches the service: it is discovered by the phone
     * and every write to it comes to {@link #onWrite}.
     */
    protected void acceptConnections(final BluetoothGattService gattService) {
        shadowOf(device()).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
                gatt = newGatt;
                service = gattService;
                phone = shadowGatt.getGattCallback();
                shadowGatt.addDiscoverableService(gattService);
                shadowGatt.setGattCallback(new Listener(phone));
                // The link comes up once the phone's connectGatt call has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connected = true;
                        onConnected();
                        shadowGatt.notifyConnection(address);
                    }
                });
            }
        });
    }

    protected void onConnected() {
    }

    /** A write of the phone to one of the service's characteristics. */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /** Sends a notification of the characteristic to the phone. */
    protected void notifyPhone(String characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(characteristic));
        gattCharacteristic.setValue(value);
        phone.onCharacteristicChanged(gatt, gattCharacteristic);
    }

    /** Ends the link from this side, with the GATT status the phone is given. */
    public void dropConnection(int status) {
        connected = false;
        shadowOf(gatt).setGattCallback(null);
        phone.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService gattService, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Passes every GATT event on to the phone, and shows this peripheral the phone's writes. */
    private class Listener extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Listener(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }

        /**
         * As over the air, the write is acknowledged and taken a round trip later on the main
         * thread, never inside the phone's own write call, which may come from any thread.
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] written = c.getValue().clone();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    phone.onCharacteristicWrite(g, c, status);
                    onWrite(c.getUuid(), written);
                }
            }, ROUND_TRIP_MS);
        }
    }
}
