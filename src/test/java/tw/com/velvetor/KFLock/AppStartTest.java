/*
 * Checks the app's start-up behaviour as the shared base class launches it: the settings screen,
 * the database schema and upgrade, scanning and status broadcasts, location requests, the
 * background timer and cleanup on unbind. Each test begins with fresh singletons, a started host
 * and a receiver that has recorded every app broadcast since start. The tests drive the app only
 * through its local broadcasts and the main looper clock.
 */
package tw.com.velvetor.KFLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;

import tw.com.velvetor.KFLock.Setting.SettingFragment;
import tw.com.velvetor.KFLock.db.SQLiteHelper;
import tw.com.velvetor.KFLock.model.LockConnect;
import tw.com.velvetor.KFLock.stub.AppHost;
import tw.com.velvetor.KFLock.stub.StandInLock;

public class AppStartTest extends AppTestBase {

    /**
     * The help label must carry exactly one URL span and a link movement method so that taps reach
     * the span. Pressing the fragment's button must then start a VIEW intent for the given Uri.
     */
    @Test
    public void settingsScreenShowsLinkReadsSettingAndReachesListener() {
        assertNotNull(host.activity.findViewById(R.id.settingLayout));
        TextView label = host.activity.findViewById(R.id.helpLinkLabel);
        assertTrue(label.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) label.getText()).getSpans(0, label.length(), URLSpan.class).length);
        assertEquals(1, count(SQLiteHelper.SETTING_TABLE, null));

        SettingFragment fragment = (SettingFragment) host.activity.getSupportFragmentManager().getFragments().get(0);
        fragment.onButtonPressed(Uri.parse("https://example.com/help"));
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/help", opened.getDataString());
    }

    @Test
    public void databaseHasSevenTablesAndAVersionRiseRebuildsThem() {
        // Counts user tables only, leaving out the tables that Android and SQLite add on their
        // own.
        String tables = "type='table' AND name NOT IN ('android_metadata','sqlite_sequence')";
        SQLiteDatabase db = new SQLiteHelper(context, "upgrade", null, 1).getWritableDatabase();
        assertEquals(7, DatabaseUtils.queryNumEntries(db, "sqlite_master", tables));
        db.execSQL("INSERT INTO lock_table (device_name) VALUES ('KFLock_1')");
        db.close();

        // Opening the same file with version 2 runs the upgrade path. The table count stays at 7
        // but the inserted lock row is gone, so an upgrade drops and recreates the tables rather
        // than migrating rows.
        db = new SQLiteHelper(context, "upgrade", null, 2).getWritableDatabase();
        assertEquals(7, DatabaseUtils.queryNumEntries(db, "sqlite_master", tables));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, SQLiteHelper.LOCK_TABLE));
        db.close();
    }

    @Test
    public void startScansAndReportsStatus3() {
        // The first status broadcast after start carries 3, and exactly one BLE scan callback is
        // registered.
        assertEquals(3, sent("GATT_LOCK_STATUS").get(0).getIntExtra("LOCK_STATUS", 0));
        assertTrue(core.isLeScanning());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void startRequestsLocationOnlyWhenSelectedLockIsIndoor() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No listener is registered before the indoor lock is selected; starting a second AppHost
        // then registers exactly one.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        LockConnect indoorLock = new LockConnect();
        indoorLock.setLockIndoorEnabled(true);
        core.setSelectedLockConnect(indoorLock);
        new AppHost();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void scanControlStopsAndStartsAndBluetoothOffReportsStatus8() {
        send("LOCK_SCAN_CONTROL", extras("SCAN_CONTROL_SWITCH", 0));
        assertFalse(core.isLeScanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        send("LOCK_SCAN_CONTROL", extras("SCAN_CONTROL_SWITCH", 1));
        assertTrue(core.isLeScanning());

        send("LOCK_SCAN_CONTROL", extras("SCAN_CONTROL_SWITCH", 0));
        // With the adapter off, a scan request leaves scanning off and the latest status broadcast
        // carries 8.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        send("LOCK_SCAN_CONTROL", extras("SCAN_CONTROL_SWITCH", 1));
        assertFalse(core.isLeScanning());
        assertEquals(8, last("GATT_LOCK_STATUS").getIntExtra("LOCK_STATUS", 0));
    }

    @Test
    public void backgroundBypassesTouchRangeAMinuteLater() {
        send("APP_IN_BACKGROUND", extras("Background", 1));
        assertTrue(core.isInBackground());
        // 59 s in, the bypass is still off; by 61 s it is on, so the delay is one minute.
        idleFor(59);
        assertFalse(core.isTouchRangeBypassed());
        idleFor(2);
        assertTrue(core.isTouchRangeBypassed());
    }

    @Test
    public void unbindSavesIndoorFlagCancelsConnectionAndUnregisters() {
        StandInLock lock = registeredAndConnected("KFLock_C01");
        // An expired key from another owner in slot 5, starting 2 s and ending 1 s before now.
        storeKey("KFLock_G1", "G", "another-owner", 5, -2000, -1000);
        idleFor(60);
        assertEquals(1, count("task_table", "event='deleteKey'"));
        core.getSelectedLockConnect().setLockIndoorEnabled(true);
        core.getSelectedLockConnect().setLockUnlockIndoorOnce(true);

        // After unbinding, the indoor-unlock-once flag is saved to lock_table, the lock connection
        // is dropped and background broadcasts no longer reach the service.
        host.serviceController.unbind();
        idleFor(61);
        assertEquals("1", value("SELECT indoor_unlock_once FROM lock_table WHERE device_name='KFLock_C01'"));
        assertFalse(lock.isConnected());
        send("APP_IN_BACKGROUND", extras("Background", 1));
        assertFalse(core.isInBackground());
    }
}
