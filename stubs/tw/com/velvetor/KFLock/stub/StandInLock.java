/*
 * Plays the lock's side of a BLE link under Robolectric. advertise builds a scan record with
 * flags, the 128-bit lock service UUID and the complete name, and hands it to every registered
 * scan callback. A GATT connection request is accepted on a later main-looper turn. From then on,
 * a wrapping callback records each frame the app writes to Rx and answers it through notifyApp.
 * notifyApp sends nothing until the app has written the enable-notification value to the
 * descriptor.
 */
package tw.com.velvetor.KFLock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import tw.com.velvetor.KFLock.bluetoothLE.LeConstant;

/**
 * STAND-IN for the lock device, not the real lock: a plain replacement that plays the lock under
 * Robolectric, following README.md, "Lock frames". It advertises its name and the lock service to
 * the app's LE scan callbacks, accepts the app's GATT connection (lock service, Rx and Tx
 * characteristics, CCC descriptor) and answers each frame written to Rx by notifying on Tx. It
 * keeps its own state: the key it hands out at registration is the one it accepts, lock and
 * unlock frames change its door status and each door event is logged to the app.
 */
public class StandInLock {
    public final String name;
    public final BluetoothDevice device;
    // Every frame the app wrote to Rx, in order
    public final List<byte[]> received = new ArrayList<>();
    public boolean inRegistrationMode = true;
    public String passcode = "";
    public boolean softReset = false;
    public int door = LeConstant.DOOR_LOCKED;
    public int sensitivity = 0;

    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(LeConstant.UUID_LOCKSERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(LeConstant.UUID_TXCHARA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private int rssi = -50;
    private long clockOffset = 0;

    public StandInLock(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeConstant.UUID_RXCHARA, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        // The phone connects some time after it asks, as a real radio does.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> handler.post(() -> accept(newGatt)));
    }

    /** Sends one advertisement, heard by the phone at this signal strength (dBm). */
    public void advertise(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
        ByteBuffer record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        UUID uuid = LeConstant.UUID_LOCKSERVICE;
        record.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position())), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A hand on the lock's touch sensor. */
    public void touch() {
        notifyApp(LeConstant.LOCK_ACK, (byte) door, (byte) LeConstant.BATTERY_NORMAL, (byte) LeConstant.TOUCH_SENSOR_DETECTED);
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        notifying = false;
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setRssi(rssi);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                received.add(frame);
                app.onCharacteristicWrite(g, characteristic, status);
                // The lock answers within the write's round trip.
                answer(frame);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssiValue, int status) {
                app.onReadRemoteRssi(g, rssiValue, status);
            }
        });
        newGatt.connect();
    }

    private void notifyApp(byte... frame) {
        if (gatt == null || !notifying) {
            return;
        }
        tx.setValue(frame);
        // The app's callback runs directly on the caller's thread, here the main looper, whereas
        // Android delivers GATT callbacks on a binder thread unless a handler was given.
        app.onCharacteristicChanged(gatt, tx);
    }

    private byte[] newKey() {
        byte[] key = new byte[8];
        new SecureRandom().nextBytes(key);
        return key;
    }

    // The slot whose key equals the frame's bytes from this index on, or 0 when none does
    private int slotOf(byte[] frame, int from) {
        byte[] key = Arrays.copyOfRange(frame, from, frame.length);
        for (Map.Entry<Integer, byte[]> entry : keys.entrySet()) {
            if (Arrays.equals(entry.getValue(), key)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    private void answer(byte[] frame) {
        byte battery = LeConstant.BATTERY_NORMAL;
        if (frame[0] == LeConstant.LOCK_CONNECTED) {
            byte[] version = "HW1.2".getBytes(StandardCharsets.US_ASCII);
            boolean accepted = frame.length == 1 || slotOf(frame, 1) != 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(LeConstant.LOCK_CONNECTED_RESPONSE);
            out.write(accepted ? 0 : 1);
            out.write(door);
            out.write(battery);
            out.write(version, 0, version.length);
            notifyApp(out.toByteArray());
        } else if (frame[0] == LeConstant.LOCK_REGISTRATION) {
            String givenPasscode = new String(frame, 1, frame.length - 1, StandardCharsets.US_ASCII);
            // Checks are taken in order: 3 when slot 1 already holds a key, else 2 when not in
            // registration mode, else 1 for a wrong passcode, else 0, which stores a fresh key in
            // slot 1.
            int result = keys.containsKey(1) ? 3 : !inRegistrationMode ? 2 : !givenPasscode.equals(passcode) ? 1 : 0;
            byte[] key = new byte[0];
            if (result == 0) {
                key = newKey();
                keys.put(1, key);
            }
            notifyApp(concat(new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, (byte) result, (byte) (softReset ? 1 : 0)}, key));
        } else if (frame[0] == 0x02) {
            command(frame);
        }
    }

    private void command(byte[] frame) {
        int slot;
        switch (frame[1]) {
            case (byte) 0xF1:
            case (byte) 0xF2:
                slot = slotOf(frame, 7);
                if (slot == 0) {
                    return;
                }
                door = frame[1] == (byte) 0xF1 ? LeConstant.DOOR_UNLOCKED : LeConstant.DOOR_LOCKED;
                int seconds = (int) (System.currentTimeMillis() / 1000 + clockOffset);
                notifyApp(concat(new byte[]{LeConstant.LOCK_LOG_RESPONSE, (byte) slot, (byte) door}, ByteBuffer.allocate(4).putInt(seconds).array()));
                notifyApp(LeConstant.LOCK_ACK, (byte) door, (byte) LeConstant.BATTERY_NORMAL, (byte) LeConstant.TOUCH_SENSOR_NOT_DETECTED);
                break;
            case (byte) 0xF3:
                // A new key for the same slot replaces the one that asked for it.
                slot = slotOf(frame, 2);
                if (slot != 0) {
                    byte[] key = newKey();
                    keys.put(slot, key);
                    notifyApp(concat(new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, 0, 0}, key));
                }
                break;
            case (byte) 0xF5:
                sensitivity = frame[2] & 0xFF;
                break;
            case (byte) 0xF6:
                if (slotOf(frame, 3) != 0) {
                    keys.remove((int) frame[2]);
                }
                break;
            case (byte) 0xF7:
                // The offset keeps later log times on the app's clock. For example, if the frame
                // carries now plus 60, each lock or unlock log reads 60 seconds ahead of the
                // system clock.
                clockOffset = ByteBuffer.wrap(frame, 2, 4).getInt() - System.currentTimeMillis() / 1000;
                notifyApp(LeConstant.LOCK_TIMESTAMP_RESPONSE);
                break;
        }
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
