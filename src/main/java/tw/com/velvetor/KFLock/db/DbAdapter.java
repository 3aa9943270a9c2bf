/*
 * Wraps one SQLiteDatabase that SQLiteHelper opens, with a static method per read or write of
 * settings, locks, keys, tasks, temporary keys and records. Each model has a ContentValues builder
 * for writes and a cursor mapper for reads that finds columns by name. Locks are matched by device
 * name and keys by uuid, and query results come back in id order. The setting row is created on
 * first read, so the owner id stays the same across runs.
 */
package tw.com.velvetor.KFLock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

import tw.com.velvetor.KFLock.model.Key;
import tw.com.velvetor.KFLock.model.Lock;
import tw.com.velvetor.KFLock.model.Record;
import tw.com.velvetor.KFLock.model.Setting;
import tw.com.velvetor.KFLock.model.Task;

import static tw.com.velvetor.KFLock.db.SQLiteHelper.*;

/**
 * Static access to the app's database. init must run first. Timestamps are stored as
 * milliseconds since 1970, so they read back equal to what was stored.
 */
public class DbAdapter {
    /**
     * Compared in init to spot a different application context.
     */
    private static Context sContext;
    private static SQLiteDatabase sDb;

    public static void init(Context context) {
        // The database stays open for the life of the application.
        if (sDb == null || sContext != context.getApplicationContext()) {
            // The old handle is closed before it is replaced, so only one stays open.
            if (sDb != null) {
                sDb.close();
            }
            sContext = context.getApplicationContext();
            // SQLiteHelper creates or upgrades the schema as needed when the database is opened.
            sDb = new SQLiteHelper(sContext).getWritableDatabase();
        }
    }

    // Setting
    public static Setting getSetting() {
        // Reads only the first row by SETTING_ID (limit 1) and returns it when found.
        Setting setting = new Setting();
        try (Cursor c = sDb.query(SETTING_TABLE, null, null, null, null, null, SETTING_ID, "1")) {
            if (c.moveToFirst()) {
                setting.setOwnerID(c.getString(c.getColumnIndexOrThrow(SETTING_OWNER_ID)));
                setting.setLastSelectedLockID(c.getString(c.getColumnIndexOrThrow(SETTING_LAST_SELECTED_ID)));
                return setting;
            }
        }
        // First use: the app's owner id is made once and kept.
        setting.setOwnerID(UUID.randomUUID().toString());
        ContentValues values = new ContentValues();
        values.put(SETTING_OWNER_ID, setting.getOwnerID());
        // The new row has no last selected lock; that column takes its default until updateSetting
        // writes it.
        sDb.insert(SETTING_TABLE, null, values);
        return setting;
    }

    /**
     * No where clause, so every row of the setting table is overwritten; getSetting keeps that to
     * one row.
     */
    public static void updateSetting(Setting setting) {
        ContentValues values = new ContentValues();
        values.put(SETTING_OWNER_ID, setting.getOwnerID());
        values.put(SETTING_LAST_SELECTED_ID, setting.getLastSelectedLockID());
        sDb.update(SETTING_TABLE, values, null, null);
    }

    // Lock
    public static Lock getLock(String deviceName) {
        // Returns the first match in LOCK_ID order, or null when no lock has that device name.
        ArrayList<Lock> locks = queryLocks(LOCK_DEVICE_NAME + "=?", new String[]{deviceName});
        return locks.isEmpty() ? null : locks.get(0);
    }

    public static ArrayList<Lock> getLockList() {
        return queryLocks(null, null);
    }

    public static void insertLock(Lock lock) {
        // LOCK_ID is not among the values written.
        sDb.insert(LOCK_TABLE, null, lockValues(lock));
    }

    public static void updateLock(Lock lock) {
        // Rows are matched by device name, and the same name is written back, so this cannot
        // change a lock's device name.
        sDb.update(LOCK_TABLE, lockValues(lock), LOCK_DEVICE_NAME + "=?", new String[]{lock.getDeviceName()});
    }

    public static void deleteLock(String deviceName) {
        sDb.delete(LOCK_TABLE, LOCK_DEVICE_NAME + "=?", new String[]{deviceName});
    }

    /**
     * Holds the same columns queryLocks reads back, so a stored lock round-trips with every field.
     */
    private static ContentValues lockValues(Lock lock) {
        ContentValues values = new ContentValues();
        values.put(LOCK_DEVICE_NAME, lock.getDeviceName());
        values.put(LOCK_NAME, lock.getName());
        values.put(LOCK_AUTOLOCK_TIME, lock.getAutoLockTime());
        values.put(LOCK_BATTERY_LEVEL, lock.getBatteryLevel());
        values.put(LOCK_EDITABLE, lock.getEditable());
        values.put(LOCK_OWNER_ID, lock.getOwnerID());
        values.put(LOCK_REGISTERED, lock.getRegistered());
        values.put(LOCK_SENSITIVITY, lock.getSensitivity());
        values.put(LOCK_TOUCH, lock.getTouchEnabled());
        values.put(LOCK_NEARFIELD, lock.getNearFieldEnabled());
        values.put(LOCK_TOUCH_RANGE, lock.getTouchRange());
        values.put(LOCK_NEARFIELD_RANGE, lock.getNearFieldRange());
        values.put(LOCK_VERSION, lock.getVersion());
        values.put(LOCK_UUID, lock.getUuid());
        values.put(LOCK_OUT_SAVE_ZONE, lock.getOutSaveZone());
        values.put(LOCK_IN_DOOR, lock.getIndoor());
        values.put(LOCK_LATITUDE, lock.getLatitude());
        values.put(LOCK_LONGITUDE, lock.getLongitude());
        values.put(LOCK_INDOOR_UNLOCK_ONCE, lock.getIndoorUnlockOnce());
        values.put(LOCK_PASSCODE, lock.getPasscode());
        return values;
    }

    /**
     * A null selection returns every lock. getColumnIndexOrThrow throws if a column is missing,
     * and try-with-resources closes the cursor on each path.
     */
    private static ArrayList<Lock> queryLocks(String selection, String[] args) {
        ArrayList<Lock> locks = new ArrayList<>();
        try (Cursor c = sDb.query(LOCK_TABLE, null, selection, args, null, null, LOCK_ID)) {
            while (c.moveToNext()) {
                Lock lock = new Lock();
                lock.setDeviceName(c.getString(c.getColumnIndexOrThrow(LOCK_DEVICE_NAME)));
                lock.setName(c.getString(c.getColumnIndexOrThrow(LOCK_NAME)));
                lock.setAutoLockTime(c.getInt(c.getColumnIndexOrThrow(LOCK_AUTOLOCK_TIME)));
                lock.setBatteryLevel(c.getInt(c.getColumnIndexOrThrow(LOCK_BATTERY_LEVEL)));
                lock.setEditable(c.getInt(c.getColumnIndexOrThrow(LOCK_EDITABLE)));
                lock.setOwnerID(c.getString(c.getColumnIndexOrThrow(LOCK_OWNER_ID)));
                lock.setRegistered(c.getInt(c.getColumnIndexOrThrow(LOCK_REGISTERED)));
                lock.setSensitivity(c.getInt(c.getColumnIndexOrThrow(LOCK_SENSITIVITY)));
                lock.setTouchEnabled(c.getInt(c.getColumnIndexOrThrow(LOCK_TOUCH)));
                lock.setNearFieldEnabled(c.getInt(c.getColumnIndexOrThrow(LOCK_NEARFIELD)));
                lock.setTouchRange(c.getInt(c.getColumnIndexOrThrow(LOCK_TOUCH_RANGE)));
                lock.setNearFieldRange(c.getInt(c.getColumnIndexOrThrow(LOCK_NEARFIELD_RANGE)));
                lock.setVersion(c.getString(c.getColumnIndexOrThrow(LOCK_VERSION)));
                lock.setUuid(c.getString(c.getColumnIndexOrThrow(LOCK_UUID)));
                lock.setOutSaveZone(c.getInt(c.getColumnIndexOrThrow(LOCK_OUT_SAVE_ZONE)));
                lock.setIndoor(c.getInt(c.getColumnIndexOrThrow(LOCK_IN_DOOR)));
                lock.setLatitude(c.getDouble(c.getColumnIndexOrThrow(LOCK_LATITUDE)));
                lock.setLongitude(c.getDouble(c.getColumnIndexOrThrow(LOCK_LONGITUDE)));
                lock.setIndoorUnlockOnce(c.getInt(c.getColumnIndexOrThrow(LOCK_INDOOR_UNLOCK_ONCE)));
                lock.setPasscode(c.getString(c.getColumnIndexOrThrow(LOCK_PASSCODE)));
                locks.add(lock);
            }
        }
        return locks;
    }

    // Key
    public static ArrayList<Key> getKeyListForLock(String lockDeviceName) {
        // Keys whose lock device name matches, in KEY_ID order; empty list when none.
        return queryKeys(KEY_LOCK_DEVICE_NAME + "=?", new String[]{lockDeviceName});
    }

    public static ArrayList<Key> getAllKeyList() {
        return queryKeys(null, null);
    }

    public static Key getKeyUsingUUID(String uuid) {
        // Returns the first match in KEY_ID order, or null when no key has that uuid.
        ArrayList<Key> keys = queryKeys(KEY_UUID + "=?", new String[]{uuid});
        return keys.isEmpty() ? null : keys.get(0);
    }

    public static void insertKey(Key key) {
        sDb.insert(KEY_TABLE, null, keyValues(key));
    }

    public static void updateKey(Key key) {
        // Matched by uuid; every other column is overwritten from the key.
        sDb.update(KEY_TABLE, keyValues(key), KEY_UUID + "=?", new String[]{key.getUuid()});
    }

    public static void deleteKey(Key key) {
        sDb.delete(KEY_TABLE, KEY_UUID + "=?", new String[]{key.getUuid()});
    }

    /**
     * Start and end times go through millis, so a null time is stored as a null column.
     */
    private static ContentValues keyValues(Key key) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, key.getName());
        values.put(KEY_LOCK_DEVICE_NAME, key.getLockDeviceName());
        values.put(KEY_MASTER_ID, key.getMasterID());
        values.put(KEY_ASSIGNED_SLOT, key.getAssignedSlot());
        values.put(KEY_UUID, key.getUuid());
        values.put(KEY_TYPE, key.getType());
        values.put(KEY_ENCRYPTED_KEY, key.getEncryptedKey());
        values.put(KEY_START_TIME, millis(key.getStartTime()));
        values.put(KEY_END_TIME, millis(key.getEndTime()));
        values.put(KEY_OWNER_ID, key.getOwnerID());
        return values;
    }

    /**
     * Mirrors keyValues: the same columns, with timestamp turning stored milliseconds back into
     * Timestamps.
     */
    private static ArrayList<Key> queryKeys(String selection, String[] args) {
        ArrayList<Key> keys = new ArrayList<>();
        try (Cursor c = sDb.query(KEY_TABLE, null, selection, args, null, null, KEY_ID)) {
            while (c.moveToNext()) {
                Key key = new Key();
                key.setName(c.getString(c.getColumnIndexOrThrow(KEY_NAME)));
                key.setLockDeviceName(c.getString(c.getColumnIndexOrThrow(KEY_LOCK_DEVICE_NAME)));
                key.setMasterID(c.getString(c.getColumnIndexOrThrow(KEY_MASTER_ID)));
                key.setAssignedSlot(c.getInt(c.getColumnIndexOrThrow(KEY_ASSIGNED_SLOT)));
                key.setUuid(c.getString(c.getColumnIndexOrThrow(KEY_UUID)));
                key.setType(c.getString(c.getColumnIndexOrThrow(KEY_TYPE)));
                key.setEncryptedKey(c.getString(c.getColumnIndexOrThrow(KEY_ENCRYPTED_KEY)));
                key.setStartTime(timestamp(c, KEY_START_TIME));
                key.setEndTime(timestamp(c, KEY_END_TIME));
                key.setOwnerID(c.getString(c.getColumnIndexOrThrow(KEY_OWNER_ID)));
                keys.add(key);
            }
        }
        return keys;
    }

    public static void deleteAllTempKey() {
        // Empties the temporary key table.
        sDb.delete(TEMPKEY_TABLE, null, null);
    }

    // Task
    public static ArrayList<Task> getAllTaskList() {
        // Every task in TASK_ID order; empty list when the table is empty.
        ArrayList<Task> tasks = new ArrayList<>();
        try (Cursor c = sDb.query(TASK_TABLE, null, null, null, null, null, TASK_ID)) {
            while (c.moveToNext()) {
                Task task = new Task();
                task.setLockID(c.getString(c.getColumnIndexOrThrow(TASK_LOCK_ID)));
                task.setAssignedSlot(c.getInt(c.getColumnIndexOrThrow(TASK_ASSIGNED_SLOT)));
                task.setKeyEncryptedID(c.getString(c.getColumnIndexOrThrow(TASK_KEY_ENCRYPTEDID)));
                task.setKeyID(c.getString(c.getColumnIndexOrThrow(TASK_KEY_ID)));
                task.setMessage(c.getString(c.getColumnIndexOrThrow(TASK_MESSAGE)));
                task.setEvent(c.getString(c.getColumnIndexOrThrow(TASK_EVENT)));
                tasks.add(task);
            }
        }
        return tasks;
    }

    public static void insertTask(Task task) {
        ContentValues values = new ContentValues();
        values.put(TASK_LOCK_ID, task.getLockID());
        values.put(TASK_ASSIGNED_SLOT, task.getAssignedSlot());
        values.put(TASK_KEY_ENCRYPTEDID, task.getKeyEncryptedID());
        values.put(TASK_KEY_ID, task.getKeyID());
        values.put(TASK_MESSAGE, task.getMessage());
        values.put(TASK_EVENT, task.getEvent());
        sDb.insert(TASK_TABLE, null, values);
    }

    // Record
    public static void insertRecord(Record record) {
        // The event time is stored in milliseconds, or as null when the record has no time.
        ContentValues values = new ContentValues();
        values.put(EVENT_DETAIL, record.getDetail());
        values.put(EVENT_DEVICE, record.getDevice());
        values.put(EVENT_NAME, record.getName());
        values.put(EVENT_TYPE, record.getType());
        values.put(EVENT_TIME, millis(record.getTime()));
        sDb.insert(RECORD_TABLE, null, values);
    }

    /**
     * e.g. a Timestamp of 1,700,000,000,000 ms is stored as that long; null stays null.
     */
    private static Long millis(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.getTime();
    }

    /**
     * isNull is checked first, since getLong alone would not tell a null column apart from 0.
     */
    private static Timestamp timestamp(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : new Timestamp(c.getLong(index));
    }
}
