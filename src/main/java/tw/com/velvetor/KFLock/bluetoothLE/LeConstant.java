/*
 * Collects the constants used to talk to the lock over Bluetooth LE: the lock service UUID with
 * its Rx and Tx characteristic UUIDs, and the standard client characteristic configuration
 * descriptor. It also holds single-byte codes for link status and lock messages, integer
 * connection modes, and 0/1 values for command, deletion, key, lock-open, door, battery, task and
 * touch-sensor results. The action strings are all prefixed GATT_. Every member is static, and the
 * UUID objects are parsed once from the string fields when the class initialises.
 */
package tw.com.velvetor.KFLock.bluetoothLE;

import java.util.UUID;

public class LeConstant {
    public static final int DEFAULT_RSSICPRVEL = -60;
    public static final int BUTTION_ACTION_INTERVAL = 1000;
    public static final int READ_REMOTE_RSSI_INTERVAL = 1000;
    public static final int ANIMATE_STATUS_INTERVAL = 1000;
    /**
     * The three string fields are not final and are read by UUID.fromString during class
     * initialisation, in textual order, so the UUID_ constants below keep the values held at that
     * moment; changing a string later does not change them.
     */
    public static String LockServiceUUID = "955A1523-0FE2-F5AA-A094-84B8D4F3E8AD";
    public static String RxCharaUUID = "955A1530-0FE2-F5AA-A094-84B8D4F3E8AD";
    public static String TxCharaUUID = "955A1531-0FE2-F5AA-A094-84B8D4F3E8AD";
    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor UUID, the descriptor that
     * is written to turn notifications or indications on for a characteristic.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final UUID UUID_TXCHARA = UUID.fromString(TxCharaUUID);
    public static final UUID UUID_RXCHARA = UUID.fromString(RxCharaUUID);
    public static final UUID UUID_LOCKSERVICE = UUID.fromString(LockServiceUUID);

    /**
     * Values rise with each stage of the link, from 0 for no link up to 2 once the security step
     * has passed.
     */
    public static final byte STATUS_DISCONNECTED = 0x00;
    public static final byte STATUS_CONNECTED = 0x01;
    public static final byte STATUS_PASSED_SECURITY = 0x02;

    public static final byte LOCK_REGISTRATION_RESPONSE = 'Q';  // 0x51
    public static final byte LOCK_LOG_RESPONSE = 'S';   // 0x53
    public static final byte LOCK_REGISTER_PASSCODE_RESPONSE = 'Z';   // 0x5A
    public static final byte LOCK_ALL_KEY_RESPONSE = 'W';   // 0x57
    public static final byte LOCK_TIMESTAMP_RESPONSE = 'X';   // 0x58
    public static final byte LOCK_CONNECTED = '`';          // 0x60
    public static final byte LOCK_REGISTRATION = 'a';       // 0x61
    public static final byte LOCK_CONNECTED_RESPONSE = 'b'; // 0x62
    public static final byte LOCK_ACK = 'c';                // 0x63

    /**
     * Connection modes run from 100 to 104, clear of the 0/1 range used by the flag pairs below.
     */
    public static final int CONNECT_LOCK_REGISTRATION = 100;
    public static final int CONNECT_LOCK_NORMAL = 101;
    public static final int CONNECT_LOCK_VERIFICATION = 102;
    public static final int CONNECT_LOCK_PASSCODE_CONFIRM = 103;
    public static final int CONNECT_LOCK_HW_VERSION_VERIFY = 104;

    /**
     * Here 0 means valid, the reverse of DELETE_VALID and KEY_VALID where valid is 1, so compare
     * against the names rather than treating the value as a boolean.
     */
    public static final int COMMAND_VALID = 0;
    public static final int COMMAND_INVALID = 1;

    public static final int DELETE_VALID = 1;
    public static final int DELETE_INVALID = 0;

    public static final int KEY_VALID = 1;
    public static final int KEY_INVALID = 0;

    public static final int OPEN_LOCK_NO = 0;
    public static final int OPEN_LOCK_YES = 1;

    public static final int DOOR_LOCKED = 0;
    public static final int DOOR_UNLOCKED = 1;

    public static final int BATTERY_NORMAL = 0;
    public static final int BATTERY_LOW = 1;

    public static final int TASK_NOT_DELETED = 0;
    public static final int TASK_DELETED = 1;

    public static final int TOUCH_SENSOR_NOT_DETECTED = 0;
    public static final int TOUCH_SENSOR_DETECTED = 1;

    /**
     * Public and not final, so any code can switch it at run time.
     */
    public static boolean DEBUG_MODE = false;
    public static String LOG_LOCATION = "sdcard/EZSmart.log";

    /**
     * Every action string shares one prefix that differs from this class's package, so moving the
     * package leaves their values unchanged.
     */
    public static final String GATT_REGKEY = "tw.com.velvetor.ezsmart.GATT_REGKEY";
    public static final String GATT_LOCK_STATUS = "tw.com.velvetor.ezsmart.GATT_LOCK_STATUS";
    public static final String GATT_NEW_RECORD = "tw.com.velvetor.ezsmart.GATT_NEW_RECORD";
    public static final String GATT_LOCK_DOOR = "tw.com.velvetor.ezsmart.GATT_LOCK_DOOR";
    public static final String GATT_UNLOCK_DOOR = "tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR";
    public static final String GATT_LOCK_UPDATE = "tw.com.velvetor.ezsmart.GATT_LOCK_UPDATE";
    public static final String GATT_ALERT_MESSAGE = "tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE";
    public static final String GATT_DISCONNECT_LOCK = "tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK";
    public static final String GATT_SCANNED_LOCK = "tw.com.velvetor.ezsmart.GATT_SCANNED_LOCK";
    public static final String GATT_SCAN_CONTROL = "tw.com.velvetor.ezsmart.GATT_SCAN_CONTROL";
    public static final String GATT_REGISTER_PASSCODE = "tw.com.velvetor.ezsmart.GATT_REGISTER_PASSCODE";
    public static final String GATT_SECURITY_ERROR = "tw.com.velvetor.ezsmart.GATT_SECURITY_ERROR";
    public static final String GATT_HW_VERSION_CODE = "tw.com.velvetor.ezsmart.GATT_HW_VERSION_CODE";
    public static final String GATT_REGISTRATION_STATUS = "tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS";
    public static final String GATT_UPDATE_TIMESTAMP = "tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP";
    public static final String GATT_STOP_LE = "tw.com.velvetor.ezsmart.GATT_STOP_LE";
    public static final byte[] UNENCRYPTED_LOCK_DOOR = {0x02, (byte) 0xF2, 0x01, 0x12, 0x34, 0x56, 0x78};
    public static final byte[] UNENCRYPTED_UNLOCK_DOOR = {0x02, (byte) 0xF1, 0x01, 0x12, 0x34, 0x56, 0x78};
    // Placeholder security table (72 bytes); the real values must be supplied
    public static final byte[] SECURITY_TABLE = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
}
