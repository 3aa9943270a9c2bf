/*
 * Defines the local SQLite database ezsmart at schema version 7, with seven tables: lock, key,
 * setting, record, tempkey, passcode and task. Public constants name each table and column.
 * SQLiteOpenHelper calls onCreate the first time the database is opened, which runs the seven
 * CREATE statements. It calls onUpgrade when the stored version is older, which drops all seven
 * tables and calls onCreate again, so an upgrade loses every stored row.
 */
package tw.com.velvetor.KFLock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String logTitle = "SQLiteHelper";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * wipes all data; setting it below the stored version makes the default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "ezsmart";

    /**
     * Passes name and version straight through, bypassing DATABASE_NAME and DATABASE_VERSION;
     * another name opens a separate database, and a version that differs from the stored one
     * triggers onUpgrade or onDowngrade.
     */
    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) { super(context, name, factory, version);
    }

    /**
     * The null error handler makes SQLiteOpenHelper use its default handler when the database is
     * corrupt.
     */
    public SQLiteHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION, null);
    }

    // Key Table
    public static final String KEY_TABLE = "key_table";
    /**
     * The key, lock, setting, tempkey, passcode and task tables all name their primary key id, so
     * a query joining any of them must qualify id with the table name.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCK_DEVICE_NAME = "lock_device_name";
    public static final String KEY_ENCRYPTED_KEY = "encrypted_key";
    public static final String KEY_MASTER_ID = "master_id";
    public static final String KEY_OWNER_ID = "owner_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    public static final String KEY_ASSIGNED_SLOT = "assigned_slot";
    public static final String KEY_UUID = "uuid";

    // Lock Table
    public static final String LOCK_TABLE = "lock_table";
    public static final String LOCK_ID = "id";
    public static final String LOCK_DEVICE_NAME = "device_name";
    public static final String LOCK_NAME = "name";
    public static final String LOCK_AUTOLOCK_TIME = "autolock_time";
    public static final String LOCK_BATTERY_LEVEL = "battery_level";
    public static final String LOCK_EDITABLE = "editable";
    public static final String LOCK_OWNER_ID = "owner_id";
    public static final String LOCK_REGISTERED = "registered";
    public static final String LOCK_SENSITIVITY = "sensitivity";
    public static final String LOCK_TOUCH = "touch";
    public static final String LOCK_NEARFIELD = "nearfield";
    public static final String LOCK_TOUCH_RANGE = "touch_range";
    public static final String LOCK_NEARFIELD_RANGE = "nearfield_range";
    public static final String LOCK_VERSION = "version";
    public static final String LOCK_KEYPAD_NAME1 = "keypad_name1";
    public static final String LOCK_KEYPAD_NAME2 = "keypad_name2";
    public static final String LOCK_KEYPAD_NAME3 = "keypad_name3";
    public static final String LOCK_KEYPAD_NAME4 = "keypad_name4";
    public static final String LOCK_KEYPAD_NAME5 = "keypad_name5";
    public static final String LOCK_KEYPAD_CODE1 = "keypad_code1";
    public static final String LOCK_KEYPAD_CODE2 = "keypad_code2";
    public static final String LOCK_KEYPAD_CODE3 = "keypad_code3";
    public static final String LOCK_KEYPAD_CODE4 = "keypad_code4";
    public static final String LOCK_KEYPAD_CODE5 = "keypad_code5";
    public static final String LOCK_UUID = "uuid";
    public static final String LOCK_OUT_SAVE_ZONE = "out_save_zone";
    public static final String LOCK_IN_DOOR = "in_door";
    public static final String LOCK_LATITUDE = "latitude";
    public static final String LOCK_LONGITUDE = "longitude";
    public static final String LOCK_INDOOR_UNLOCK_ONCE = "indoor_unlock_once";
    public static final String LOCK_PASSCODE = "passcode";

    // Passcode Table
    public static final String PASSCODE_TABLE = "passcode_table";
    public static final String PASSCODE_ID = "id";
    public static final String PASSCODE_CODE = "code";

    // Setting Table
    public static final String SETTING_TABLE = "setting_table";
    public static final String SETTING_ID = "id";
    public static final String SETTING_NOTIFICATION = "notification";
    public static final String SETTING_OWNER_ID = "owner_id";
    /**
     * The column names touch and nearfield are shared with lock_table's LOCK_TOUCH and
     * LOCK_NEARFIELD, so qualify them when both tables appear in one query.
     */
    public static final String SETTING_TOUCH_UNLOCK = "touch";
    public static final String SETTING_NEARFIELD_UNLOCK = "nearfield";
    public static final String SETTING_LAST_SELECTED_ID = "last_selected_id";


    // Record Table
    public static final String RECORD_TABLE = "record_table";
    /**
     * record_table is the only table whose key column is event_id rather than id.
     */
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_DETAIL = "event_detail";
    public static final String EVENT_DEVICE = "event_device";
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_TIME = "event_time";

    // TempKey Table
    public static final String TEMPKEY_TABLE = "tempkey_table";
    public static final String TEMPKEY_ID = "id";
    /**
     * Declared text although lock_table.id is an integer; text affinity stores an integer written
     * here as a string, so 5 reads back as "5".
     */
    public static final String TEMPKEY_LOCK_ID = "lock_id";
    public static final String TEMPKEY_ENCRYPT_KEY = "encrypt_key";
    public static final String TEMPKEY_ASSIGNED_SLOT = "assigned_slot";

    // Task Table
    public static final String TASK_TABLE = "task_table";
    public static final String TASK_ID = "id";
    public static final String TASK_LOCK_ID = "lock_id";
    public static final String TASK_EVENT = "event";
    public static final String TASK_KEY_ENCRYPTEDID = "key_encryptedid";
    public static final String TASK_KEY_ID = "key_id";
    /**
     * Maps to key_assigned_slot, unlike KEY_ASSIGNED_SLOT and TEMPKEY_ASSIGNED_SLOT, which both
     * map to assigned_slot.
     */
    public static final String TASK_ASSIGNED_SLOT = "key_assigned_slot";
    public static final String TASK_MESSAGE = "message";

    // SQL Statement to create a new database.
    private static final String DATABASE_CREATE_KEY_TABLE = "create table " + KEY_TABLE + "(" + KEY_ID
            + " integer primary key autoincrement, " + KEY_NAME +
            " text, " + KEY_LOCK_DEVICE_NAME + " text, " + KEY_MASTER_ID + " text, " + KEY_ASSIGNED_SLOT + " integer, " + KEY_UUID +
            " text, " + KEY_TYPE + " text, " + KEY_ENCRYPTED_KEY + " text, " + KEY_START_TIME + " timestamp, " + KEY_END_TIME + " timestamp, " + KEY_OWNER_ID + " text)";

    /**
     * The column order here differs from the order of the constants above and decides positions
     * for SELECT * and cursor reads by index; latitude and longitude are real, the only
     * floating-point columns in the schema.
     */
    private static final String DATABASE_CREATE_LOCK_TABLE = "create table " + LOCK_TABLE + "(" + LOCK_ID
            + " integer primary key autoincrement, " + LOCK_DEVICE_NAME +
            " text, " + LOCK_NAME + " text, " + LOCK_AUTOLOCK_TIME + " integer, " + LOCK_BATTERY_LEVEL + " integer, " + LOCK_EDITABLE +
            " integer, " + LOCK_OWNER_ID + " text, " + LOCK_REGISTERED + " integer, " + LOCK_SENSITIVITY + " integer" + ", "  + LOCK_TOUCH + " integer, " + LOCK_NEARFIELD + " integer, "
            + LOCK_TOUCH_RANGE + " integer, " + LOCK_NEARFIELD_RANGE + " integer, " + LOCK_VERSION + " text," + LOCK_UUID + " text, " + LOCK_KEYPAD_NAME1 + " text, " +
            LOCK_KEYPAD_NAME2 + " text, " + LOCK_KEYPAD_NAME3 + " text, " + LOCK_KEYPAD_NAME4 + " text, " + LOCK_KEYPAD_NAME5 + " text, " + LOCK_KEYPAD_CODE1 + " text, " +
            LOCK_KEYPAD_CODE2 + " text, " + LOCK_KEYPAD_CODE3 + " text, " + LOCK_KEYPAD_CODE4 + " text, " + LOCK_KEYPAD_CODE5 + " text, " + LOCK_OUT_SAVE_ZONE + " integer," +
            LOCK_IN_DOOR + " integer, " + LOCK_LATITUDE + " real, " + LOCK_LONGITUDE + " real, " + LOCK_INDOOR_UNLOCK_ONCE + " integer," + LOCK_PASSCODE + " text)";

    private static final String DATABASE_CREATE_SETTING_TABLE = "create table " + SETTING_TABLE + "(" + SETTING_ID
            + " integer primary key autoincrement, " + SETTING_NOTIFICATION +
            " integer, " + SETTING_TOUCH_UNLOCK + " integer, " + SETTING_NEARFIELD_UNLOCK + " integer, " + SETTING_OWNER_ID + " text, " + SETTING_LAST_SELECTED_ID + " text)";

    /**
     * EVENT_TIME is declared timestamp, which SQLite gives NUMERIC affinity: a value that parses
     * as a number is stored as one and other text stays text, and the same holds for the key
     * table's start_time and end_time.
     */
    public static final String DATABASE_CREATE_RECORD_TABLE = "create table " + RECORD_TABLE + "(" + EVENT_ID
            + " integer primary key autoincrement, " + EVENT_DETAIL + " text, " + EVENT_DEVICE + " text, " + EVENT_NAME +
            " text, " + EVENT_TIME + " timestamp, " + EVENT_TYPE + " text)";

    public static final String DATABASE_CREATE_TEMPKEY_TABLE = "create table " + TEMPKEY_TABLE + "(" + TEMPKEY_ID
            + " integer primary key autoincrement, " + TEMPKEY_ASSIGNED_SLOT + " integer, " + TEMPKEY_ENCRYPT_KEY +
            " text, " + TEMPKEY_LOCK_ID + " text)";

    /**
     * code has no UNIQUE constraint, so the same passcode can be inserted more than once.
     */
    public static final String DATABASE_CREATE_PASSCODE_TABLE = "create table " + PASSCODE_TABLE + "(" + PASSCODE_ID
            + " integer primary key autoincrement, " + PASSCODE_CODE +
            " text)";

    public static final String DATABASE_CREATE_TASK_TABLE = "create table " + TASK_TABLE + "(" + TASK_ID
            + " integer primary key autoincrement, " + TASK_EVENT + " text, " + TASK_KEY_ENCRYPTEDID + " text, " + TASK_KEY_ID +
            " text," + TASK_ASSIGNED_SLOT + " integer, " + TASK_LOCK_ID + " text, " + TASK_MESSAGE + " text)";

    /**
     * No table references another through a foreign key, so the order of these statements carries
     * no dependency; SQLiteOpenHelper runs this inside a transaction, so a failed statement leaves
     * no partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_LOCK_TABLE);
        database.execSQL(DATABASE_CREATE_KEY_TABLE);
        database.execSQL(DATABASE_CREATE_SETTING_TABLE);
        database.execSQL(DATABASE_CREATE_RECORD_TABLE);
        database.execSQL(DATABASE_CREATE_TEMPKEY_TABLE);
        database.execSQL(DATABASE_CREATE_PASSCODE_TABLE);
        database.execSQL(DATABASE_CREATE_TASK_TABLE);
    }

    /**
     * Uses oldVersion and newVersion only for the log line, so every upgrade, whatever its
     * starting version, ends in the same empty schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

        Log.e(logTitle, "upgrading database from old version " + oldVersion
                + "to new version " + newVersion);

        // Method is called during an upgrade of the database,

        database.execSQL("DROP TABLE IF EXISTS " + LOCK_TABLE);
        // IF EXISTS lets each drop succeed even when an older schema lacked that table.
        database.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + TEMPKEY_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + PASSCODE_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + TASK_TABLE);
        // Recreating through onCreate keeps the upgraded schema identical to a fresh install.
        onCreate(database);
    }
}
