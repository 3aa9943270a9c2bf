/*
 * Provides the shared start-up and helpers for app tests run under Robolectric. Before each test
 * it clears the Core, LeGatt and LocalBroadcastManager singletons, registers a receiver that
 * records every app broadcast, runs the beforeStart hook and then starts an AppHost, so each
 * subclass sees a freshly started app. The helpers drive the app through prefixed local
 * broadcasts, move the main looper clock, build and register locks, store keys and query the
 * database directly.
 */
package tw.com.velvetor.KFLock;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.velvetor.KFLock.bluetoothLE.LeGatt;
import tw.com.velvetor.KFLock.db.DbAdapter;
import tw.com.velvetor.KFLock.db.SQLiteHelper;
import tw.com.velvetor.KFLock.main.Core;
import tw.com.velvetor.KFLock.model.Key;
import tw.com.velvetor.KFLock.model.Lock;
import tw.com.velvetor.KFLock.model.LockConnect;
import tw.com.velvetor.KFLock.stub.AppHost;
import tw.com.velvetor.KFLock.stub.StandInLock;
import tw.com.velvetor.KFLock.stub.StartApp;

// Starts the app as StartApp does, with fresh singletons, and records the app's broadcasts.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every app action is this prefix plus a short name such as LOCK_SCAN_CONTROL; send and sent
     * both add it.
     */
    protected static final String PREFIX = "tw.com.velvetor.ezsmart.";
    protected final List<Intent> broadcasts = new ArrayList<>();
    protected Context context;
    protected AppHost host;
    protected Core core;
    /**
     * Counter behind newLock's addresses; it starts again at 0 for each test instance.
     */
    private int lockCount = 0;

    @Before
    public void startApp() throws Exception {
        // Reflection nulls each static instance so that getInstance builds a new one; without
        // this, state from an earlier test would carry over.
        for (Field field : new Field[]{Core.class.getDeclaredField("sInstance"), LeGatt.class.getDeclaredField("sInstance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // Registered before AppHost starts, so the broadcasts sent during start-up are captured
        // too.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, StartApp.appBroadcasts());
        // Subclasses override beforeStart to set up state that must exist before the app starts.
        beforeStart();
        host = new AppHost();
        core = Core.getInstance();
    }

    protected void beforeStart() {
    }

    protected static void idle() {
        AppHost.idle();
    }

    protected static void idleFor(int seconds) {
        // Advances the main looper's clock and runs every delayed task that falls due; idleFor(59)
        // followed by idleFor(2) passes the 60 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected void send(String action, Bundle extras) {
        Intent intent = new Intent(PREFIX + action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Idling after the send lets the receivers, and any work they post, run before the caller
        // asserts.
        idle();
    }

    protected static Bundle extras(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else {
            // Any value that is neither an Integer nor a String is cast to String[], so other
            // types throw ClassCastException.
            bundle.putStringArray(key, (String[]) value);
        }
        return bundle;
    }

    protected List<Intent> sent(String action) {
        return broadcasts.stream().filter(i -> i.getAction().equals(PREFIX + action)).collect(Collectors.toList());
    }

    protected Intent last(String action) {
        List<Intent> intents = sent(action);
        // Throws when nothing with that action was sent, since the index is then -1.
        return intents.get(intents.size() - 1);
    }

    protected StandInLock newLock(String name) {
        // Each call gets the next address: the first lock in a test ends in 01, the second in 02.
        return new StandInLock(name, String.format("C0:FF:EE:00:00:%02X", ++lockCount));
    }

    // Frames the lock received that start with these bytes
    protected static List<byte[]> frames(StandInLock lock, byte... start) {
        // A frame matches when it is at least as long as the prefix and its first bytes equal it;
        // an empty prefix matches every frame.
        return lock.received.stream().filter(f -> f.length >= start.length
                && Arrays.equals(Arrays.copyOf(f, start.length), start)).collect(Collectors.toList());
    }

    // Registration as the registration screen drives it: stage 6 and the lock's name as id
    protected void register(StandInLock lock) {
        core.setLockViewStage(6);
        core.setLockRegistrationId(lock.name);
        scanOn();
        // Advertises at -40 after scanning is on, so the scan sees the lock while stage 6 is set.
        lock.advertise(-40);
        idle();
    }

    // A normal connection as the lock screen drives it: the lock chosen, stage 8, scan on
    protected void connect(StandInLock lock) {
        send("LOCK_SET_CONNECTION_DEVICE", extras("CONNECTION_INFO", new String[]{"Connect", lock.name}));
        core.setLockViewStage(8);
        scanOn();
        lock.advertise(-40);
        idle();
    }

    protected StandInLock registeredAndConnected(String name) {
        StandInLock lock = newLock(name);
        register(lock);
        connect(lock);
        return lock;
    }

    protected void scanOn() {
        send("LOCK_SCAN_CONTROL", extras("SCAN_CONTROL_SWITCH", 1));
    }

    // A lock chosen on the lock screen, with a key that no lock has handed out
    protected LockConnect select(String name, String keyType) {
        LockConnect lockConnect = new LockConnect();
        lockConnect.setLockDeviceName(name);
        lockConnect.setKeyType(keyType);
        lockConnect.setKeyEncryptedKey("0102");
        lockConnect.setTouchRange(70);
        core.setSelectedLockConnect(lockConnect);
        return lockConnect;
    }

    // A key shared with this phone, stored with its lock
    protected Key storeKey(String lockName, String type, String ownerID, int slot, long startOffsetMillis, long endOffsetMillis) {
        Lock lock = new Lock();
        lock.setName(lockName);
        lock.setDeviceName(lockName);
        DbAdapter.insertLock(lock);
        Key key = new Key();
        key.setName(lockName + " key");
        key.setLockDeviceName(lockName);
        key.setUuid(lockName + "-uuid");
        key.setType(type);
        key.setOwnerID(ownerID);
        key.setAssignedSlot(slot);
        key.setEncryptedKey("0A0B");
        // Times are offsets from the current clock, so negative offsets give a window that is
        // already over.
        key.setStartTime(new Timestamp(System.currentTimeMillis() + startOffsetMillis));
        key.setEndTime(new Timestamp(System.currentTimeMillis() + endOffsetMillis));
        DbAdapter.insertKey(key);
        return key;
    }

    protected long count(String table, String where, String... args) {
        // Each query opens its own helper and database, and try-with-resources closes them.
        try (SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, table, where, args);
        }
    }

    protected String value(String sql, String... args) {
        try (SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase(); Cursor c = db.rawQuery(sql, args)) {
            // Returns the first column of the first row as text, or null when the query returns no
            // rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
