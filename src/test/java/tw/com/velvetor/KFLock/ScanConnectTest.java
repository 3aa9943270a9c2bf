/*
 * Checks how the app turns LE scan results into scanned-lock broadcasts and connections, using
 * StandInLock advertisements and the main looper's clock. Advertisements reach the app's scan
 * callbacks synchronously, and the first frame a lock received shows which connect mode was
 * chosen. Other tests drive selection, the connection watchdog, location fixes and the rebuilt
 * lock list through broadcasts and core state, and read results back from the broadcasts sent.
 */
package tw.com.velvetor.KFLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import tw.com.velvetor.KFLock.bluetoothLE.LeConstant;
import tw.com.velvetor.KFLock.bluetoothLE.LeGatt;
import tw.com.velvetor.KFLock.db.DbAdapter;
import tw.com.velvetor.KFLock.model.LockConnect;
import tw.com.velvetor.KFLock.stub.StandInLock;

public class ScanConnectTest extends AppTestBase {
    /**
     * One day in milliseconds, 86400000, used as a key validity offset.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Names from every GATT_SCANNED_LOCK broadcast, in the order sent.
     */
    private List<String> scannedNames() {
        return sent("GATT_SCANNED_LOCK").stream().map(i -> i.getStringExtra("LOCK_SCANNED")).collect(Collectors.toList());
    }

    /**
     * LOCK_STATUS values from every GATT_LOCK_STATUS broadcast, with 0 where the extra is absent.
     */
    private List<Integer> statuses() {
        return sent("GATT_LOCK_STATUS").stream().map(i -> i.getIntExtra("LOCK_STATUS", 0)).collect(Collectors.toList());
    }

    /**
     * Speaker_3 is not passed on, while KeeFree_1 and KFLock_2 are, in advertising order. At stage
     * 7 a name already in the lock connect list is left out; broadcasts is cleared first so only
     * the second round counts.
     */
    @Test
    public void scanPassesOnlyLockNamesAndLeavesOutKnownLocksAtStage7() {
        StandInLock known = newLock("KFLock_2");
        newLock("KeeFree_1").advertise(-40);
        known.advertise(-40);
        newLock("Speaker_3").advertise(-40);
        idle();
        assertEquals(Arrays.asList("KeeFree_1", "KFLock_2"), scannedNames());

        LockConnect listed = new LockConnect();
        listed.setLockDeviceName(known.name);
        core.getLockConnectList().add(listed);
        core.setLockViewStage(7);
        broadcasts.clear();
        known.advertise(-40);
        newLock("KFLock_4").advertise(-40);
        idle();
        assertEquals(Arrays.asList("KFLock_4"), scannedNames());
    }

    /**
     * With KFLock_5 selected, -80 dBm is reported as scanned but writes no frame, while -72 dBm
     * connects: status 4 is broadcast and the first frame is the connect command with two bytes
     * after it. The floor therefore lies between the two.
     */
    @Test
    public void weakSignalBelowSelectedLockFloorIsScannedButNotConnected() {
        select("KFLock_5", "A");
        StandInLock lock = newLock("KFLock_5");
        lock.advertise(-80);
        idle();
        assertEquals(Arrays.asList("KFLock_5"), scannedNames());
        assertTrue(lock.received.isEmpty());

        lock.advertise(-72);
        idle();
        assertTrue(statuses().contains(4));
        assertArrayEquals(new byte[]{LeConstant.LOCK_CONNECTED, 1, 2}, lock.received.get(0));
    }

    /**
     * The first frame shows the connect mode: a bare LOCK_CONNECTED byte both for the
     * hardware-version check at stage 7 and for verification at stage 5, and LOCK_REGISTRATION for
     * registration. HW1.2 is what StandInLock puts after the first four bytes of its connect
     * reply, and the hardware check ends with the lock disconnected.
     */
    @Test
    public void connectModeFollowsStageAndIds() {
        StandInLock hardware = newLock("KFLock_H1");
        core.setLockViewStage(7);
        core.setHwVersionCheckID(hardware.name);
        hardware.advertise(-40);
        idle();
        assertArrayEquals(new byte[]{LeConstant.LOCK_CONNECTED}, hardware.received.get(0));
        assertEquals("HW1.2", last("GATT_HW_VERSION_CODE").getStringExtra("HW_VERSION_CODE"));
        assertFalse(hardware.isConnected());

        StandInLock verified = newLock("KFLock_V1");
        core.setLockViewStage(5);
        core.setLockVerificationId(verified.name);
        scanOn();
        verified.advertise(-40);
        idle();
        assertArrayEquals(new byte[]{LeConstant.LOCK_CONNECTED}, verified.received.get(0));

        StandInLock registered = newLock("KFLock_C1");
        register(registered);
        assertArrayEquals(new byte[]{LeConstant.LOCK_REGISTRATION}, registered.received.get(0));

        StandInLock confirmed = newLock("KFLock_P1");
        confirmed.passcode = "1234";
        core.setPasscode("1234");
        register(confirmed);
        // StandInLock compares these ASCII digits with its own passcode, 1234 here, so
        // registration goes ahead.
        assertArrayEquals(new byte[]{LeConstant.LOCK_REGISTRATION, '1', '2', '3', '4'}, confirmed.received.get(0));
    }

    /**
     * DAY and 2 * DAY put the key's window one to two days ahead. Outside stage 8 no alert is
     * sent. At stage 8 two advertisements close together give one alert and another after 11 s
     * gives a second, with no frame ever written.
     */
    @Test
    public void guestKeyNotYetValidGetsOneAlertPer10SecondsAndNoConnect() {
        select("KFLock_G1", "G");
        storeKey("KFLock_G1", "G", core.getOwnerId(), 20, DAY, 2 * DAY);
        StandInLock lock = newLock("KFLock_G1");
        lock.advertise(-40);
        idle();
        assertTrue(sent("GATT_ALERT_MESSAGE").isEmpty());

        core.setLockViewStage(8);
        lock.advertise(-40);
        lock.advertise(-40);
        idle();
        assertEquals(1, sent("GATT_ALERT_MESSAGE").size());
        assertEquals("guest", sent("GATT_ALERT_MESSAGE").get(0).getStringArrayExtra("ALERT_MESSAGE_INFO")[2]);
        idleFor(11);
        lock.advertise(-40);
        idle();
        assertEquals(2, sent("GATT_ALERT_MESSAGE").size());
        assertTrue(lock.received.isEmpty());
    }

    /**
     * No StandInLock answers this address, so the connection is made on LeGatt directly and the
     * shadow reports it connected. It is expected to stay connected through 20 s and be cancelled
     * by 22 s with status 2 broadcast. Range bypass is expected only after 40 s more, 62 s in all.
     */
    @Test
    public void watchdogCancelsStuckConnectionAndBypassesRangeWhenIdle() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:99");
        LeGatt.getInstance().connectLock(device, LeConstant.CONNECT_LOCK_NORMAL);
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(device.getAddress());
        assertEquals(LeConstant.STATUS_CONNECTED, LeGatt.getInstance().getGattStatus());
        idleFor(20);
        assertEquals(LeConstant.STATUS_CONNECTED, LeGatt.getInstance().getGattStatus());
        idleFor(2);
        assertEquals(LeConstant.STATUS_DISCONNECTED, LeGatt.getInstance().getGattStatus());
        assertEquals(2, last("GATT_LOCK_STATUS").getIntExtra("LOCK_STATUS", 0));
        assertFalse(core.isLockRangeBypassed());
        idleFor(40);
        assertTrue(core.isLockRangeBypassed());
    }

    /**
     * Right after connecting the app is not scanning; disconnecting clears the selection and the
     * connecting flag and starts a scan again.
     */
    @Test
    public void disconnectClearsSelectionAndScansAgainAtStage8() {
        StandInLock lock = registeredAndConnected("KFLock_C2");
        assertTrue(core.isConnecting());
        assertFalse(core.isLeScanning());

        send("GATT_DISCONNECT_LOCK", null);
        assertNull(core.getSelectedLockConnect());
        assertFalse(lock.isConnected());
        assertFalse(core.isConnecting());
        assertTrue(core.isLeScanning());
    }

    /**
     * Adjust allows connecting and selects KFLock_A2 by name, and assertSame checks that the
     * list's own object is selected. Register with a name not in the list turns allow off and
     * keeps the previous selection. A registration failure for KFLock_A1 selects it, allows
     * connecting and starts no scan.
     */
    @Test
    public void chooseLockSetsAllowByModeAndSelectsByName() {
        LockConnect first = new LockConnect();
        first.setLockDeviceName("KFLock_A1");
        LockConnect second = new LockConnect();
        second.setLockDeviceName("KFLock_A2");
        core.getLockConnectList().addAll(Arrays.asList(first, second));

        send("LOCK_SET_CONNECTION_DEVICE", extras("CONNECTION_INFO", new String[]{"Adjust", "KFLock_A2"}));
        assertTrue(core.isAllowToConnect());
        assertSame(second, core.getSelectedLockConnect());
        send("LOCK_SET_CONNECTION_DEVICE", extras("CONNECTION_INFO", new String[]{"Register", "KFLock_X"}));
        assertFalse(core.isAllowToConnect());
        assertSame(second, core.getSelectedLockConnect());

        send("LOCK_REGISTRATION_FAILED", extras("LOCK_DEVICE_NAME", "KFLock_A1"));
        assertSame(first, core.getSelectedLockConnect());
        assertTrue(core.isAllowToConnect());
        assertFalse(core.isLeScanning());
    }

    /**
     * The lock stands at 25.0, 121.5. A fix 0.01 degrees of latitude away (about 1.1 km) is
     * expected to mark it out of range, and one 0.0005 degrees away (about 56 m) to clear that.
     * Each fix carries the current elapsed-realtime stamp, the near one 11 s after the far one;
     * stopping is expected to remove every location listener.
     */
    @Test
    public void locationFixesMarkSelectedLockOutOfRange() {
        LockConnect selected = select("KFLock_L1", "A");
        selected.setLatitude(25.0);
        selected.setLongitude(121.5);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        send("LOCK_LOCATION_SERVICE_START", null);

        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(25.01);
        far.setLongitude(121.5);
        far.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(far);
        idle();
        assertTrue(selected.isOutOfRange());
        Location near = new Location(far);
        near.setLatitude(25.0005);
        idleFor(11);
        near.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(near);
        idle();
        assertFalse(selected.isOutOfRange());

        send("LOCK_LOCATION_SERVICE_STOP", null);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * K2's key is deleted right after it is stored, so only K1 is expected in the rebuilt list and
     * in the LOCKCONNECT_LIST_REFRESH broadcast.
     */
    @Test
    public void lockListIsRebuiltFromLocksThatHaveAKey() {
        storeKey("KFLock_K1", "A", core.getOwnerId(), 1, 0, 0);
        DbAdapter.deleteKey(storeKey("KFLock_K2", "A", core.getOwnerId(), 1, 0, 0));

        host.service.reloadLockServiceLockConnectList(DbAdapter.getLockList(), true);
        idle();
        assertEquals(1, core.getLockConnectList().size());
        ArrayList<LockConnect> sentList = last("LOCKCONNECT_LIST_REFRESH").getParcelableArrayListExtra("LockConnectList");
        assertEquals("KFLock_K1", sentList.get(0).getLockDeviceName());
    }
}
