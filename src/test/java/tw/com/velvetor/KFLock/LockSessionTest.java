/*
 * Drives whole lock sessions through the app's broadcasts against a StandInLock, then checks the
 * database, the core's selection state, the broadcasts sent out and the frames the lock received.
 * Most tests first register a lock, or take one that is registered and connected. They then send
 * one GATT_ or LOCK_ action and compare each written frame with the expected command head followed
 * by the lock's stored key. StandInLock issues a random key at registration and accepts only keys
 * it issued, so key-bearing frames are built from key_table at assertion time rather than from
 * fixed bytes. Timed behaviour is reached by idling the main looper for a number of seconds.
 */
package tw.com.velvetor.KFLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.sql.Timestamp;

import org.junit.Test;

import tw.com.velvetor.KFLock.bluetoothLE.LeConstant;
import tw.com.velvetor.KFLock.db.DbAdapter;
import tw.com.velvetor.KFLock.model.Key;
import tw.com.velvetor.KFLock.model.Record;
import tw.com.velvetor.KFLock.stub.StandInLock;

public class LockSessionTest extends AppTestBase {
    /**
     * Unlock command head without a key; tests also use its first two bytes to pick unlock frames
     * out of what the lock received.
     */
    private static final byte[] UNLOCK = LeConstant.UNENCRYPTED_UNLOCK_DOOR;

    /**
     * Hex text of the key stored for the lock; registration expects 16 characters, which are the 8
     * bytes StandInLock generates.
     */
    private String storedKey(String lockName) {
        return value("SELECT encrypted_key FROM key_table WHERE lock_device_name=?", lockName);
    }

    /**
     * Builds the frame the app is expected to write: the command head followed by the lock's
     * current stored key, e.g. head {0x02, 0xF6, 5} plus an 8-byte key gives 11 bytes. The key is
     * read at call time, so the result changes once the stored key does.
     */
    private byte[] withKey(byte[] head, String lockName) {
        byte[] key = Utilities.hexStringToByteArray(storedKey(lockName));
        byte[] frame = java.util.Arrays.copyOf(head, head.length + key.length);
        System.arraycopy(key, 0, frame, head.length, key.length);
        return frame;
    }

    /**
     * After a successful registration, the test expects: the lock row with both touch and
     * nearfield set; the key in slot 1, where StandInLock stores the first key, with type A; a
     * queued updateAutoLockTime task; the lock remembered and listed first; and the connection
     * closed again.
     */
    @Test
    public void registrationStoresLockKeyTaskAndSelection() {
        StandInLock lock = newLock("KFLock_C01");
        register(lock);
        assertEquals("SUCCESS", last("LOCK_REGISTRATION_RESPONSE").getStringExtra("REGISTRATION_STATUS"));
        assertEquals(1, count("lock_table", "device_name=? AND touch=1 AND nearfield=1", lock.name));
        assertEquals(1, count("key_table", "assigned_slot=1 AND type='A' AND owner_id=?", core.getOwnerId()));
        assertEquals(16, storedKey(lock.name).length());
        assertEquals(1, count("task_table", "event='updateAutoLockTime' AND key_assigned_slot=1"));
        assertEquals(lock.name, DbAdapter.getSetting().getLastSelectedLockID());
        assertEquals(lock.name, core.getLockConnectList().get(0).getLockDeviceName());
        assertFalse(lock.isConnected());
    }

    /**
     * With softReset set, StandInLock's registration answer carries 1 in its third byte, and the
     * outcome arrives on LOCK_REGISTRATION_STATUS rather than LOCK_REGISTRATION_RESPONSE.
     * received.get(1) is the first frame after the registration frame at index 0; StandInLock
     * gives no answer to the 0xF4 command.
     */
    @Test
    public void softResetKeypadLockRegistersAndReadsKeypadSlot11() {
        StandInLock lock = newLock("KFLock_C_K1");
        lock.softReset = true;
        register(lock);
        assertEquals("SUCCESS", last("LOCK_REGISTRATION_STATUS").getStringExtra("LOCK_REGISTRATION_STATUS"));
        assertArrayEquals(new byte[]{0x02, (byte) 0xF4, 11}, lock.received.get(1));
    }

    /**
     * StandInLock's registration result codes map to words: 2 (not in registration mode) gives
     * NOTINREG and 1 (passcode mismatch) gives FAILED. Result 3 (slot 1 already holds a key) gives
     * DUPLICATE, or FAILED on LOCK_REGISTRATION_STATUS when soft reset is set.
     */
    @Test
    public void registrationFailuresAreAnsweredByWord() {
        StandInLock closed = newLock("KFLock_C02");
        closed.inRegistrationMode = false;
        register(closed);
        assertEquals("NOTINREG", last("LOCK_REGISTRATION_RESPONSE").getStringExtra("REGISTRATION_STATUS"));
        // 22 s passes the point where ScanConnectTest's watchdog test sees a connection cancelled
        // (between 20 and 22 s), so a connection left from this attempt has time to end before the
        // next one.
        idleFor(22);

        StandInLock wrongPasscode = newLock("KFLock_P02");
        // StandInLock compares the ASCII text after the command byte with 9999; the app's text
        // differs, so the lock answers 1.
        wrongPasscode.passcode = "9999";
        register(wrongPasscode);
        assertEquals("FAILED", last("LOCK_REGISTRATION_RESPONSE").getStringExtra("REGISTRATION_STATUS"));
        idleFor(22);

        StandInLock twice = newLock("KFLock_C03");
        // This first registration fills slot 1, so both later attempts get result 3.
        register(twice);
        twice.softReset = true;
        register(twice);
        assertEquals("FAILED", last("LOCK_REGISTRATION_STATUS").getStringExtra("LOCK_REGISTRATION_STATUS"));
        twice.softReset = false;
        idleFor(22);
        register(twice);
        assertEquals("DUPLICATE", last("LOCK_REGISTRATION_RESPONSE").getStringExtra("REGISTRATION_STATUS"));
        // Only the first registration of KFLock_C03 left a row; the failed and duplicate attempts
        // add none, and the duplicate leaves nothing selected.
        assertNull(core.getSelectedLockConnect());
        assertEquals(1, count("lock_table", null));
    }

    /**
     * Each row holds a name, the expected touch flag and the expected nearfield flag, and is
     * passed whole as the three query arguments; B+1 expects neither flag while B1 expects touch.
     * No lock is involved: the registration outcome is broadcast directly with the hex key 0A0B.
     */
    @Test
    public void registrationNameTagsSetTouchAndNearfield() {
        String[][] cases = {{"KFLock_B+1", "0", "0"}, {"KFLock_B1", "1", "0"}, {"KFLock_D1", "0", "1"}, {"KFLock_H_C1", "1", "1"}, {"KFLock_Z1", "0", "0"}};
        for (String[] c : cases) {
            send("GATT_REGISTRATION_STATUS", extras("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", "0A0B", c[0], "SOFT_RESET"}));
            // c[0] as the message names the case that failed.
            assertEquals(c[0], 1, count("lock_table", "device_name=? AND touch=? AND nearfield=?", c));
        }
    }

    /**
     * StandInLock reads the key of lock and unlock frames from index 7, so the door changes only
     * if both heads are 7 bytes long and the key after them matches slot 1.
     */
    @Test
    public void lockAndUnlockWriteFramesWithSelectedKey() {
        StandInLock lock = registeredAndConnected("KFLock_C04");
        assertTrue(core.isSecurityPassed());
        send("GATT_UNLOCK_DOOR", null);
        assertArrayEquals(withKey(UNLOCK, lock.name), lock.received.get(lock.received.size() - 1));
        assertEquals(LeConstant.DOOR_UNLOCKED, lock.door);
        send("GATT_LOCK_DOOR", null);
        assertArrayEquals(withKey(LeConstant.UNENCRYPTED_LOCK_DOOR, lock.name), lock.received.get(lock.received.size() - 1));
        assertEquals(LeConstant.DOOR_LOCKED, lock.door);
    }

    /**
     * The unlock makes StandInLock notify a log entry for slot 1 and then an ack; the test expects
     * that entry stored once and one LOCK_REFRESH_LOG broadcast.
     */
    @Test
    public void doorLogIsStoredAndSlot0Dropped() {
        StandInLock lock = registeredAndConnected("KFLock_C05");
        send("GATT_UNLOCK_DOOR", null);
        assertEquals(1, count("record_table", "event_device=?", lock.name));
        assertEquals(1, sent("LOCK_REFRESH_LOG").size());

        // StandInLock never logs slot 0, since an unmatched key returns before logging, so a
        // slot-0 record is broadcast by hand; the record count staying at 1 shows it is dropped.
        Intent slot0 = new Intent(PREFIX + "GATT_NEW_RECORD");
        Record record = new Record();
        record.setTime(new Timestamp(0));
        slot0.putExtra("NewRecord", record);
        slot0.putExtra("KeySlot", 0);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(slot0);
        idle();
        assertEquals(1, count("record_table", null));
    }

    /**
     * Validity windows are given as offsets from now: G2 and G3 ended 1000 ms ago, while G4 ends
     * 300000 ms (5 minutes) ahead. This owner's expired key takes its lock row and the selection
     * with it and is announced by LOCK_REMOVE_SHARE_KEY. Another owner's expired key loses only
     * its key row and gets a deleteKey task for slot 21, leaving G4's key as the only one.
     */
    @Test
    public void expiredGuestKeysAreRemovedForThisOwnerAndQueuedForAnother() {
        Key own = storeKey("KFLock_G2", "G", core.getOwnerId(), 20, -2000, -1000);
        storeKey("KFLock_G3", "G", "another-owner", 21, -2000, -1000);
        storeKey("KFLock_G4", "G", "another-owner", 22, -2000, 60000 * 5);
        select(own.getLockDeviceName(), "G");

        // 60 s covers at least one of the 30 s passes that the refusal test times itself against.
        idleFor(60);
        assertEquals(0, count("key_table", "lock_device_name IN ('KFLock_G2','KFLock_G3')"));
        assertEquals(0, count("lock_table", "device_name='KFLock_G2'"));
        assertEquals(1, count("lock_table", "device_name='KFLock_G3'"));
        assertNull(core.getSelectedLockConnect());
        assertEquals("KFLock_G2", last("LOCK_REMOVE_SHARE_KEY").getStringExtra("LOCK_NAME"));
        assertEquals(1, count("task_table", "event='deleteKey' AND key_assigned_slot=21 AND lock_id='KFLock_G3'"));
        assertEquals(1, sent("LOCK_REFRESH_SHARE_KEY").size());
        assertEquals(1, count("key_table", null));
    }

    /**
     * The deleteKey task for KFLock_G5 goes to the connected KFLock_C06 with C06's key appended.
     * StandInLock checks that key from index 3, then removes slot frame[2], here 5, which it never
     * filled.
     */
    @Test
    public void queuedKeyRemovalIsSentToSelectedLock() {
        StandInLock lock = registeredAndConnected("KFLock_C06");
        storeKey("KFLock_G5", "G", "another-owner", 5, -2000, -1000);
        idleFor(60);
        assertArrayEquals(withKey(new byte[]{0x02, (byte) 0xF6, 5}, lock.name), frames(lock, (byte) 0x02, (byte) 0xF6).get(0));
    }

    /**
     * -20 dBm is expected to read as level 80. StandInLock's touch notification carries its
     * current door status, so once the first touch unlocks, the second reports the door unlocked
     * and the test expects no second unlock frame.
     */
    @Test
    public void touchUnlocksOnceWhenCloseAndLocked() {
        StandInLock lock = registeredAndConnected("KFLock_C07");
        lock.advertise(-20);
        idleFor(2);
        assertEquals(80, core.getRssiLevel());
        assertTrue(frames(lock, UNLOCK[0], UNLOCK[1]).isEmpty());
        lock.touch();
        idleFor(1);
        lock.touch();
        idleFor(2);
        assertEquals(1, frames(lock, UNLOCK[0], UNLOCK[1]).size());
    }

    /**
     * A refusal while the lock screen is in the foreground leaves the lock alone; a later refusal
     * on reconnect is expected to post one notification, delete the lock row and clear the
     * selection.
     */
    @Test
    public void refusedKeyNotifiesDeletesLockAndClearsSelection() {
        StandInLock lock = newLock("KFLock_C08");
        register(lock);
        send("LOCK_SET_CONNECTION_DEVICE", extras("CONNECTION_INFO", new String[]{"Connect", lock.name}));
        // On the lock screen in the foreground (stage 8) a refusal is left to that screen.
        core.setLockViewStage(8);
        send("GATT_SECURITY_ERROR", null);
        assertEquals(1, count("lock_table", null));
        // A 2-byte key matches none of StandInLock's 8-byte keys, so its connect reply carries 1
        // instead of 0.
        core.getSelectedLockConnect().setKeyEncryptedKey("0000");
        core.setLockViewStage(0);
        // A deleteKey task is queued and the refusal comes 15 s before the next 30 s pass.
        storeKey("KFLock_G6", "G", "another-owner", 6, -2000, -1000);
        // 75 s is two full 30 s passes plus 15 s.
        idleFor(75);
        scanOn();
        lock.advertise(-40);
        idle();
        // Two errors in all: the one sent by hand at stage 8 and the refusal.
        assertEquals(2, sent("GATT_SECURITY_ERROR").size());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, count("lock_table", "device_name=?", lock.name));
        assertNull(core.getSelectedLockConnect());
        // The queued removal waits for a lock that passed security.
        assertTrue(lock.isConnected());
        // Idling to 105 s runs the pass due at 90 s, and still no 0xF6 frame reaches the lock.
        idleFor(30);
        assertTrue(frames(lock, (byte) 0x02, (byte) 0xF6).isEmpty());
    }

    /**
     * Bytes 2 onward of the frame are the old key, which the test expects replaced in both the
     * database and the selected lock; reconnecting then passes security only with the new key.
     */
    @Test
    public void registerKeyWritesFrameDisconnectsAndStoresNewKey() {
        StandInLock lock = registeredAndConnected("KFLock_C09");
        // Built before GATT_REGKEY, because StandInLock then replaces slot 1's key and the app
        // stores the new one, after which storedKey no longer returns the key that was sent.
        byte[] frame = withKey(new byte[]{0x02, (byte) 0xF3}, lock.name);
        send("GATT_REGKEY", null);
        assertArrayEquals(frame, frames(lock, (byte) 0x02, (byte) 0xF3).get(0));
        assertFalse(lock.isConnected());
        String newKey = storedKey(lock.name);
        assertFalse(newKey.equals(Utilities.byteArrayToHexString(java.util.Arrays.copyOfRange(frame, 2, frame.length))));
        assertEquals(newKey, core.getSelectedLockConnect().getKeyEncryptedKey());

        connect(lock);
        assertTrue(core.isSecurityPassed());
    }

    /**
     * A level of 200 goes out as the byte -56, and StandInLock reads frame[2] & 0xFF back as 200.
     * While disconnected, level 150 writes no frame; it is expected on the next connection,
     * followed by an UpdateSensitivity broadcast.
     */
    @Test
    public void sensitivityIsSentNowOrAfterTheNextPass() {
        StandInLock lock = registeredAndConnected("KFLock_C10");
        send("LOCK_ADJUST_SENSITIVITY", extras("SENSITIVITY_LEVEL", 200));
        assertArrayEquals(new byte[]{0x02, (byte) 0xF5, (byte) 200, 1, 1}, frames(lock, (byte) 0x02, (byte) 0xF5).get(0));
        assertEquals(200, lock.sensitivity);

        send("GATT_DISCONNECT_LOCK", null);
        send("LOCK_ADJUST_SENSITIVITY", extras("SENSITIVITY_LEVEL", 150));
        assertEquals(1, frames(lock, (byte) 0x02, (byte) 0xF5).size());
        connect(lock);
        assertEquals(150, lock.sensitivity);
        assertEquals("UpdateSensitivity", last("GATT_LOCK_UPDATE").getStringArrayExtra("LOCK_UPDATE_INFO")[0]);
    }

    @Test
    public void timeIsSyncedOnFirstConnectOnly() {
        StandInLock lock = registeredAndConnected("KFLock_C11");
        // Bytes 2 to 5 of the 0xF7 frame are the current Unix time in seconds, read big-endian
        // (ByteBuffer's default), as StandInLock also reads them.
        byte[] time = frames(lock, (byte) 0x02, (byte) 0xF7).get(0);
        long seconds = java.nio.ByteBuffer.wrap(time, 2, 4).getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5);
        assertEquals(1, sent("GATT_UPDATE_TIMESTAMP").size());

        // The reconnect passes security without a second time frame.
        send("GATT_DISCONNECT_LOCK", null);
        connect(lock);
        assertTrue(core.isSecurityPassed());
        assertEquals(1, frames(lock, (byte) 0x02, (byte) 0xF7).size());
    }

    /**
     * The flag is set after registration and before connecting; the first unlock frame is expected
     * to follow the security pass.
     */
    @Test
    public void openLockFlagUnlocksAfterThePass() {
        StandInLock lock = newLock("KFLock_C12");
        register(lock);
        host.service.setIsOpenLock(true);
        connect(lock);
        assertArrayEquals(withKey(UNLOCK, lock.name), frames(lock, UNLOCK[0], UNLOCK[1]).get(0));
        assertEquals(LeConstant.DOOR_UNLOCKED, lock.door);
    }
}
