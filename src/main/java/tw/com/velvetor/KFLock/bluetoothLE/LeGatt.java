/*
 * Keeps a single BLE GATT link to a lock, sends it command frames and turns the frames the lock
 * notifies into state in Core and local broadcasts. A connection runs connectLock, then service
 * discovery on link-up, then enabling Tx notifications through the client configuration
 * descriptor; the finished descriptor write queues the opening frame that the mode picks. Notified
 * frames are posted to the main-thread handler and handled in onFrame by their first byte.
 * Outgoing frames pass through mWriteQueue, and mIsWriting keeps one write outstanding until
 * onCharacteristicWrite sends the next. initializeLeGatt has to run before any connection, since
 * mContext and mHandler are set only there.
 */
package tw.com.velvetor.KFLock.bluetoothLE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.KFLock.Utilities;
import tw.com.velvetor.KFLock.main.Core;
import tw.com.velvetor.KFLock.model.LockConnect;
import tw.com.velvetor.KFLock.model.Record;
import tw.com.velvetor.KFLock.model.Task;

/**
 * The GATT client of the lock. Frames follow README.md, "Lock frames": the app writes to the Rx
 * characteristic and the lock notifies on Tx. Writes are queued, one at a time.
 */
@TargetApi(21)
@SuppressLint("MissingPermission")
public class LeGatt {
    private final static String logTitle = "LeGatt";

    /**
     * The commands executeLockCmd can build; each maps to one fixed header plus values taken from
     * the caller's bundle.
     */
    public enum CmdType {
        CMD_LOCK_DOOR,
        CMD_UNLOCK_DOOR,
        CMD_READ_KEYPAD_CODE,
        CMD_REGKEY,
        CMD_ADJUST_SENSITIVITY
    }

    /**
     * First byte of the command frames built here; the byte after it picks the command, e.g. 02 F4
     * reads a keypad code.
     */
    private static final byte CMD_PREFIX = 0x02;
    private static final byte CMD_REGKEY = (byte) 0xF3;
    private static final byte CMD_READ_KEYPAD_CODE = (byte) 0xF4;
    private static final byte CMD_ADJUST_SENSITIVITY = (byte) 0xF5;
    private static final byte CMD_REMOVE_KEY = (byte) 0xF6;
    private static final byte CMD_TIME = (byte) 0xF7;

    private static LeGatt sInstance;

    private Context mContext;
    private Handler mHandler;
    private BluetoothGatt mGatt;
    private String mDeviceName;
    /**
     * The mode given to connectLock; it picks the opening frame in onDescriptorWrite and decides
     * how a connected response is read in onFrame.
     */
    private int mMode;
    /**
     * Goes from disconnected to connected on link-up, then to passed-security on a successful
     * connected response; closeGatt sets it back.
     */
    private byte mGattStatus = LeConstant.STATUS_DISCONNECTED;
    /**
     * While false, a time frame is queued after each security pass.
     */
    private boolean mIsTimestampUpdated = false;
    /**
     * While true, an unlock frame with the selected lock's key is queued right after the security
     * pass.
     */
    private boolean mIsOpenLock = false;
    /**
     * Decides whether a registration response is reported as a key response or as a lock response.
     */
    private boolean mIsKeyRegistrationActive = false;
    private int mSensitivityValue = 0;
    /**
     * Frames waiting to be written, oldest first; only the queue's head is ever sent.
     */
    private final ArrayDeque<byte[]> mWriteQueue = new ArrayDeque<>();
    /**
     * True from the moment a frame is handed to the stack until onCharacteristicWrite reports it,
     * so writes never overlap.
     */
    private boolean mIsWriting = false;

    /**
     * Created on first use; every caller shares the one instance and its connection state.
     */
    public static synchronized LeGatt getInstance() {
        if (sInstance == null) {
            sInstance = new LeGatt();
        }
        return sInstance;
    }

    /**
     * The application context keeps no screen alive, and the main-looper handler makes frame
     * handling and RSSI polling run on the main thread.
     */
    public void initializeLeGatt(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void setBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (enable) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /**
     * Reuses the timestamp and open-lock flags left from the previous connection.
     */
    public void connectLock(BluetoothDevice device, int mode) {
        connectLock(device, mode, mIsTimestampUpdated, mIsOpenLock);
    }

    /**
     * The queue and write flag are reset so frames left from an earlier link are not sent on the
     * new one. autoConnect is false, so the stack tries a direct connection, and the returned
     * client replaces mGatt.
     */
    public void connectLock(BluetoothDevice device, int mode, boolean isTimestampUpdated, boolean isOpenLock) {
        Log.d(logTitle, "connectLock name=" + device.getName() + " mode=" + mode);
        mDeviceName = device.getName();
        mMode = mode;
        mIsTimestampUpdated = isTimestampUpdated;
        mIsOpenLock = isOpenLock;
        mWriteQueue.clear();
        mIsWriting = false;
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public byte getGattStatus() {
        return mGattStatus;
    }

    /**
     * Disconnects and closes at once; closeGatt does nothing when mGatt is already null, so
     * repeated calls broadcast only once.
     */
    public void disconnectLock() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
        closeGatt();
    }

    public void cancelLockConnection() {
        disconnectLock();
    }

    /**
     * Setting mGatt to null makes this run once per link. It also resets the status and Core's
     * security flag and broadcasts LOCK_STATUS 2 to local receivers.
     */
    private void closeGatt() {
        if (mGatt == null) {
            return;
        }
        mGatt.close();
        mGatt = null;
        mGattStatus = LeConstant.STATUS_DISCONNECTED;
        Core.getInstance().setSecurityPassed(false);
        Intent intent = new Intent(LeConstant.GATT_LOCK_STATUS);
        intent.putExtra("LOCK_STATUS", 2);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void setIsOpenLock(boolean isOpenLock) {
        mIsOpenLock = isOpenLock;
    }

    public void setIsKeyRegistrationActive(boolean isKeyRegistrationActive) {
        mIsKeyRegistrationActive = isKeyRegistrationActive;
    }

    // A value other than 0 is sent after the next security pass.
    public void setSensitivityValue(int sensitivityValue) {
        mSensitivityValue = sensitivityValue;
    }

    /**
     * Reads RSSI and reposts itself every READ_REMOTE_RSSI_INTERVAL until monitorRssiValue(false)
     * removes it; the value arrives in onReadRemoteRssi.
     */
    private final Runnable mRssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mGatt != null) {
                mGatt.readRemoteRssi();
            }
            mHandler.postDelayed(this, LeConstant.READ_REMOTE_RSSI_INTERVAL);
        }
    };

    /**
     * Removing first keeps at most one pending run, so enabling twice does not double the polling
     * rate.
     */
    public void monitorRssiValue(boolean enable) {
        mHandler.removeCallbacks(mRssiRunnable);
        if (enable) {
            mHandler.postDelayed(mRssiRunnable, LeConstant.READ_REMOTE_RSSI_INTERVAL);
        }
    }

    /**
     * The frame is the fixed header followed by the bundle values in order, e.g. lock door uses
     * ENCRYPTED_KEY. Each key the command needs must be in the bundle, since writeFrame reads the
     * length of every part.
     */
    public void executeLockCmd(CmdType cmdType, Map<String, byte[]> bundle) {
        Log.d(logTitle, "executeLockCmd " + cmdType);
        switch (cmdType) {
            case CMD_LOCK_DOOR:
                writeFrame(LeConstant.UNENCRYPTED_LOCK_DOOR, bundle.get("ENCRYPTED_KEY"));
                break;
            case CMD_UNLOCK_DOOR:
                writeFrame(LeConstant.UNENCRYPTED_UNLOCK_DOOR, bundle.get("ENCRYPTED_KEY"));
                break;
            case CMD_READ_KEYPAD_CODE:
                writeFrame(new byte[]{CMD_PREFIX, CMD_READ_KEYPAD_CODE}, bundle.get("KEYPAD_SLOT"));
                break;
            case CMD_REGKEY:
                // Set before the write so the registration response that follows is read as a key
                // response.
                mIsKeyRegistrationActive = true;
                writeFrame(new byte[]{CMD_PREFIX, CMD_REGKEY}, bundle.get("ENCRYPTED_KEY"));
                break;
            case CMD_ADJUST_SENSITIVITY:
                // Layout: 02 F5, then the SENSITIVITY, SEQ1 and SEQ2 values.
                writeFrame(new byte[]{CMD_PREFIX, CMD_ADJUST_SENSITIVITY}, bundle.get("SENSITIVITY"), bundle.get("SEQ1"), bundle.get("SEQ2"));
                break;
        }
    }

    /**
     * Frame: 02 F6, the slot (cast to a byte, so only its low 8 bits), then the lock's encrypted
     * key decoded from hex.
     */
    public void executeRemoveKeyCommand(Task task, LockConnect lockConnect) {
        if (mGatt == null) {
            return;
        }
        writeFrame(new byte[]{CMD_PREFIX, CMD_REMOVE_KEY, (byte) task.getAssignedSlot()},
                Utilities.hexStringToByteArray(lockConnect.getKeyEncryptedKey()));
    }

    // Frames are dropped when no connection exists.
    private void writeFrame(byte[]... parts) {
        if (mGatt == null) {
            Log.e(logTitle, "writeFrame without connection");
            return;
        }
        // Parts are joined in order, e.g. {02 F4} and {05} give 02 F4 05, then queued; writeNext
        // sends it at once when no write is pending.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            frame.write(part, 0, part.length);
        }
        mWriteQueue.add(frame.toByteArray());
        writeNext();
    }

    /**
     * Does nothing while a write is pending, without a link or with an empty queue. When the lock
     * service is not yet known the frame stays queued.
     */
    private void writeNext() {
        if (mIsWriting || mGatt == null || mWriteQueue.isEmpty()) {
            return;
        }
        BluetoothGattService service = mGatt.getService(LeConstant.UUID_LOCKSERVICE);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic rx = service.getCharacteristic(LeConstant.UUID_RXCHARA);
        // The head is removed before the write; if the stack refuses it, the flag is cleared so
        // the next call moves on to the following frame.
        rx.setValue(mWriteQueue.poll());
        mIsWriting = true;
        if (!mGatt.writeCharacteristic(rx)) {
            mIsWriting = false;
        }
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Dispatches on the first byte; the meaning of the later bytes depends on that type.
     */
    private void onFrame(byte[] frame) {
        Log.d(logTitle, "onFrame " + Utilities.byteArrayToHexString(frame));
        Core core = Core.getInstance();
        LockConnect selected = core.getSelectedLockConnect();
        Intent intent;
        switch (frame[0]) {
            case LeConstant.LOCK_CONNECTED_RESPONSE:
                // In the two verification modes the bytes from index 4 on are the ASCII hardware
                // version; it is stored, broadcast, and the link is closed.
                if (mMode == LeConstant.CONNECT_LOCK_VERIFICATION || mMode == LeConstant.CONNECT_LOCK_HW_VERSION_VERIFY) {
                    String version = new String(frame, 4, frame.length - 4, StandardCharsets.US_ASCII);
                    core.setVersion(version);
                    intent = new Intent(LeConstant.GATT_HW_VERSION_CODE);
                    intent.putExtra("HW_VERSION_CODE", version);
                    sendBroadcast(intent);
                    disconnectLock();
                } else if (frame[1] != 0) {
                    sendBroadcast(new Intent(LeConstant.GATT_SECURITY_ERROR));
                } else {
                    mGattStatus = LeConstant.STATUS_PASSED_SECURITY;
                    core.setSecurityPassed(true);
                    // Byte 2 is the lock status and byte 3 the battery level.
                    core.setLockStatus(frame[2]);
                    selected.setBattery(frame[3]);
                    if (mSensitivityValue != 0) {
                        // Sent once: the value is reset to 0 so a later security pass does not
                        // repeat it.
                        writeFrame(new byte[]{CMD_PREFIX, CMD_ADJUST_SENSITIVITY, (byte) mSensitivityValue, 1, 1});
                        mSensitivityValue = 0;
                        intent = new Intent(LeConstant.GATT_LOCK_UPDATE);
                        intent.putExtra("LOCK_UPDATE_INFO", new String[]{"UpdateSensitivity"});
                        sendBroadcast(intent);
                    }
                    if (!mIsTimestampUpdated) {
                        // Seconds since 1970 as 4 big-endian bytes, e.g. 1,700,000,000 becomes 65
                        // 53 F1 00.
                        int seconds = (int) (System.currentTimeMillis() / 1000);
                        writeFrame(new byte[]{CMD_PREFIX, CMD_TIME}, ByteBuffer.allocate(4).putInt(seconds).array());
                    }
                    if (mIsOpenLock) {
                        writeFrame(LeConstant.UNENCRYPTED_UNLOCK_DOOR, Utilities.hexStringToByteArray(selected.getKeyEncryptedKey()));
                    }
                    monitorRssiValue(true);
                }
                break;
            case LeConstant.LOCK_REGISTRATION_RESPONSE:
                // Bytes from index 3 on are the key, turned into upper-case hex text.
                String hexKey = Utilities.byteArrayToHexString(Arrays.copyOfRange(frame, 3, frame.length));
                String[] response;
                if (mIsKeyRegistrationActive) {
                    response = new String[]{"KEY_RESPONSE", hexKey, selected.getKeyUUID(), "NONE"};
                } else {
                    // Byte 1 indexes this array: 0 gives the key itself, 1 FAILURE, 2 NOTINREG, 3
                    // DUPLICATE; byte 2 equal to 1 adds SOFT_RESET.
                    String[] results = {hexKey, "FAILURE", "NOTINREG", "DUPLICATE"};
                    response = new String[]{"LOCK_RESPONSE", results[frame[1]], mDeviceName, frame[2] == 1 ? "SOFT_RESET" : "NONE"};
                }
                intent = new Intent(LeConstant.GATT_REGISTRATION_STATUS);
                intent.putExtra("REGISTRATION_RESPONSE", response);
                sendBroadcast(intent);
                break;
            case LeConstant.LOCK_TIMESTAMP_RESPONSE:
                sendBroadcast(new Intent(LeConstant.GATT_UPDATE_TIMESTAMP));
                break;
            case LeConstant.LOCK_LOG_RESPONSE:
                Record record = new Record();
                record.setDevice(mDeviceName);
                record.setName(mDeviceName);
                record.setType(frame[2] == LeConstant.DOOR_LOCKED ? "Locked" : "Unlocked");
                // Byte 1 is the key slot and byte 2 the door state.
                record.setDetail("Key slot " + frame[1]);
                // Bytes 3 to 6 are big-endian seconds; multiplying by 1000L works in long, so the
                // milliseconds do not overflow an int.
                record.setTime(new Timestamp(ByteBuffer.wrap(frame, 3, 4).getInt() * 1000L));
                intent = new Intent(LeConstant.GATT_NEW_RECORD);
                intent.putExtra("NewRecord", record);
                intent.putExtra("KeySlot", (int) frame[1]);
                sendBroadcast(intent);
                break;
            case LeConstant.LOCK_ACK:
                // Byte 1 is the lock status, byte 2 the battery and byte 3 the touch flag; the
                // touch flag is only set here, never cleared.
                core.setLockStatus(frame[1]);
                if (selected != null) {
                    selected.setBattery(frame[2]);
                    if (frame[3] == LeConstant.TOUCH_SENSOR_DETECTED) {
                        selected.setTouchTriggered(true);
                    }
                }
                break;
        }
    }

    /**
     * The stack calls these methods off the main thread; only notified frames are moved to the
     * handler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // A disconnect is acted on only for the current client, so a late callback from an older
        // client cannot close a newer link.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(logTitle, "onConnectionStateChange newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGattStatus = LeConstant.STATUS_CONNECTED;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                closeGatt();
            }
        }

        // Notifications need both the local enable and a write of the client configuration
        // descriptor; that write's completion drives onDescriptorWrite.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(LeConstant.UUID_LOCKSERVICE);
            if (service == null) {
                Log.e(logTitle, "lock service not found");
                return;
            }
            BluetoothGattCharacteristic tx = service.getCharacteristic(LeConstant.UUID_TXCHARA);
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Notifications are on: the connection mode's opening frame goes out.
            switch (mMode) {
                // Normal mode sends the connect byte followed by the selected lock's encrypted
                // key, which is expected to be set in Core.
                case LeConstant.CONNECT_LOCK_NORMAL:
                    writeFrame(new byte[]{LeConstant.LOCK_CONNECTED},
                            Utilities.hexStringToByteArray(Core.getInstance().getSelectedLockConnect().getKeyEncryptedKey()));
                    break;
                case LeConstant.CONNECT_LOCK_REGISTRATION:
                    writeFrame(new byte[]{LeConstant.LOCK_REGISTRATION});
                    break;
                case LeConstant.CONNECT_LOCK_PASSCODE_CONFIRM:
                    // Passcode confirm sends the registration byte followed by Core's passcode as
                    // ASCII bytes.
                    writeFrame(new byte[]{LeConstant.LOCK_REGISTRATION}, Core.getInstance().getPasscode().getBytes(StandardCharsets.US_ASCII));
                    break;
                default:
                    writeFrame(new byte[]{LeConstant.LOCK_CONNECTED});
                    break;
            }
        }

        // The write status is not checked; any completion frees the link for the next queued
        // frame.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mIsWriting = false;
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] frame = characteristic.getValue();
            // Frames are handled on the main thread, where LockService works too.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFrame(frame);
                }
            });
        }

        // RSSI in dBm is stored as 100 + rssi, e.g. -60 dBm gives 40.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Core.getInstance().setRssiLevel(100 + rssi);
        }
    };
}
