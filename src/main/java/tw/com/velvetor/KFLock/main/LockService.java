/*
 * Runs as a bound Android service that finds the app's Bluetooth LE locks, connects to the one
 * selected in Core through LeGatt, and answers local broadcasts. onBind creates the
 * LocationService and must come before initialize. initialize gets the adapter, registers the
 * receiver, loads settings, clears Core's stage IDs, starts a scan and posts self-reposting
 * handler tasks for touch unlock, key removal, guest-key expiry and a connection watchdog. Scan
 * results pass a name check, an RSSI gate and a dispatch on Core's lock view stage before
 * connectLock. Core and DbAdapter hold the shared state; close, reached from onUnbind, cancels the
 * link, drops handler work and unregisters the receiver.
 */
package tw.com.velvetor.KFLock.main;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.KFLock.Helper.NotificationHelper;
import tw.com.velvetor.KFLock.R;
import tw.com.velvetor.KFLock.Utilities;
import tw.com.velvetor.KFLock.bluetoothLE.LeConstant;
import tw.com.velvetor.KFLock.bluetoothLE.LeGatt;
import tw.com.velvetor.KFLock.bluetoothLE.LeUtilities;
import tw.com.velvetor.KFLock.db.DbAdapter;
import tw.com.velvetor.KFLock.model.Key;
import tw.com.velvetor.KFLock.model.Lock;
import tw.com.velvetor.KFLock.model.LockConnect;
import tw.com.velvetor.KFLock.model.Record;
import tw.com.velvetor.KFLock.model.Setting;
import tw.com.velvetor.KFLock.model.Task;

/**
 * Marked for API 21 because the LE scanner, ScanFilter and ScanSettings calls need that level; the
 * builder options added in API 23 are branched on separately inside scanLeDevice.
 */
@TargetApi(21)
public class LockService extends Service{
    private final static String logTitle = "LockService";

    ////////////// scan state
    private enum ScanState {
        SCAN_READY,
        SCAN_RUNNING,
        SCAN_COMPLETED,
        SCAN_DISABLED
    };

    /**
     * Fetched lazily in initialize and kept across later calls; the adapter below is fetched again
     * on every initialize.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared LeGatt singleton, attached in initialize and set to null by close; most paths that
     * use it test for null first, so after close they do nothing.
     */
    private LeGatt mLeGatt;
    /**
     * Loaded once in initialize; registration takes the owner ID from this copy, while the
     * last-selected lock is written to a freshly read setting row, so this copy does not see that
     * change.
     */
    private Setting mSetting;
    /**
     * Created anew on each onBind; initialize and the location start and stop broadcasts call it,
     * so a bind has to happen before either.
     */
    private LocationService mLocService;

    /**
     * Same-process clients cast the returned binder to LocalBinder and call getService to reach
     * this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Holds the level from LOCK_ADJUST_SENSITIVITY; it returns to 0 once the adjust command is
     * sent or when a GATT_LOCK_UPDATE of kind UpdateSensitivity arrives.
     */
    private int mSensitivityValue = 0;

    /**
     * Delays in milliseconds for the handler tasks; each task re-posts itself at the end of its
     * run, so these are gaps between runs rather than fixed rates.
     */
    private final static int SCHEDULE_LOCK_STATUS_INTERVAL = 500;   // 500ms
    private final static int SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL = 1000; // 1s
    private final static int SCHEDULE_MONITOR_INDOOR_UNLOCK_TASK_INTERVAL = 1000; // 1s
    private final static int SCHEDULE_BLE_TASK_INTERVAL = 30000;  //30s
    private final static int SCHEDULE_KEY_VALIDATION_TASK_INTERVAL = 60000;     //60 sec
    private Handler mHandler;
    /**
     * Counted in ticks of the one-second monitorConnection loop; when the count reaches 30 the
     * scan is restarted unless security has passed.
     */
    private final static int MAX_SCAN_TIME_LIMIT = 30;
    private final static int MAX_SCAN_ENABLE = 4;
    /**
     * Delay between the app going to the background and Core's touch-range bypass being switched
     * on.
     */
    private final static int BYPASS_TOUCH_RANGE_INTERVAL = 60 * 1000;    //60 sec
    /**
     * Seconds the GATT link has sat in STATUS_CONNECTED without passing security; at 20 the
     * watchdog cancels the connection.
     */
    private int mConnectionStatusCounter = 0;
    /**
     * Compared against 5 to set Core's max-scan-enable flag, and reset to 0 together with the scan
     * timer.
     */
    private int mScanEnableCounter = 0;
    private int mScanTimerCounter = 0;
    /**
     * Countdown of one-second ticks with no bypass and no connect attempt in progress; from 60 it
     * reaches 0 after 60 ticks, and the 61st tick turns on Core's lock range bypass and reloads
     * 60, lifting the RSSI gate in processScanResult about a minute after activity stops.
     */
    private int mRssiDetectCounter = 60;
    /**
     * Ticks counted while mIsBleReset is true; at 5 Bluetooth is switched back on and both are
     * cleared.
     */
    private int mBleResetCounter = 0;
    /**
     * Passed to connectLock on normal connections and mirrored into LeGatt by setIsOpenLock.
     */
    private boolean mIsOpenLock = false;
    /**
     * Set by GATT_UPDATE_TIMESTAMP and passed to connectLock on normal connections.
     */
    private boolean mIsTimestampUpdated = false;
    /**
     * Blocks the guest "too early" alert for 10 s after one is sent, so a stream of scan results
     * yields one alert rather than one per advertisement.
     */
    private boolean mIsErrorNotificationSent = false;

    private boolean mIsBleReset = false;
    /**
     * Keeps at most one touch-range bypass runnable pending from APP_IN_BACKGROUND broadcasts at a
     * time.
     */
    private boolean mIsBackgroundTriggered = false;


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTitle, "onBind");
        // A new LocationService is made on each bind, replacing any earlier one.
        mLocService = new LocationService(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(logTitle, "onUnbind");
        if(Core.getInstance().getSelectedLockConnect() != null)
        {
            if (Core.getInstance().getSelectedLockConnect().getKeyType().equals("A")) {
                if (Core.getInstance().getSelectedLockConnect().isLockIndoorEnabled()) {
                    // Reads the stored row and changes only its indoor-unlock-once column, as 1 or
                    // 0, before writing it back.
                    Lock lock = DbAdapter.getLock(Core.getInstance().getSelectedLockConnect().getLockDeviceName());
                    lock.setIndoorUnlockOnce(Core.getInstance().getSelectedLockConnect().isLockUnlockIndoorOnce() ? 1 : 0);
                    DbAdapter.updateLock(lock);
                }
            }
        }
        // Stops the link, handler work and receiver; the scan itself is not stopped by close.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(logTitle, "onRebind");
    }

    public class LocalBinder extends Binder {
        public LockService getService() {
            return LockService.this;
        }
    }

    /**
     * A new random value is drawn on each initialize call.
     */
    public UUID serviceUUID;
    /**
     * Returns false without registering or scheduling anything when the BluetoothManager or
     * adapter is missing; on success the order matters: LeGatt and the receiver are ready before
     * the first scan can deliver results or broadcasts, and the settings are loaded before
     * registration could need the owner ID.
     */
    public boolean initialize() {
        serviceUUID = UUID.randomUUID();
        Log.i(logTitle, "initialize");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(logTitle, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // LeGatt is set up only when the field is null, that is on the first call or after close.
        if (mLeGatt == null){
            mLeGatt = LeGatt.getInstance();
            mLeGatt.initializeLeGatt(this);
        }

        // close unregisters this receiver; actions it can get are listed in serviceIntentFilter.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, serviceIntentFilter());

        // The database must be initialised before the setting row is read on the next line.
        DbAdapter.init(this);

        mSetting = DbAdapter.getSetting();

        // Tasks posted here run one at a time on the looper of the thread that called initialize,
        // so the counters they share are not touched concurrently by them.
        mHandler = new Handler();

        // Blank stage IDs never equal a scanned name, since empty names are dropped earlier, so no
        // stage-5, 6 or 7 connection starts until a screen supplies an ID.
        Core.getInstance().setRssiLevel(0);
        Core.getInstance().setLockRegistrationId("");
        Core.getInstance().setLockVerificationId("");
        Core.getInstance().setHwVersionCheckID("");

        Log.d(logTitle, "scanLeDevice2 true");
        // The first scan is started before the recurring tasks are posted.
        scanLeDevice(true);
        scheduleLockStatusTask();
        scheduleBleTask();

        scheduleKeyValidation();

        // Only the shared connection runnable starts here; it runs the RSSI countdown and the
        // stuck-connection check, not the scan-timer restart found in scheduleMonitorConnection.
        scheduleMonitorScanConnect();

        // Location updates start at once only when the selected lock has indoor mode on; otherwise
        // they wait for LOCK_LOCATION_SERVICE_START.
        if (Core.getInstance().getSelectedLockConnect() != null) {
            if (Core.getInstance().getSelectedLockConnect().isLockIndoorEnabled()) {
                mLocService.startLocationServiceUpdate();
            }
        }

        return true;
    }

    public boolean getIsOpenLock(){
        return mIsOpenLock;
    }

    /**
     * The flag is stored even when LeGatt is absent, so a later normal connectLock still receives
     * it.
     */
    public void setIsOpenLock(boolean isOpenLock){
        mIsOpenLock = isOpenLock;
        if (mLeGatt == null){
            return;
        }
        mLeGatt.setIsOpenLock(isOpenLock);
    }

    /**
     * Builds one LockConnect for each stored lock that has at least one key, taking key data from
     * the first key the database returns; a lock with no key is left out, so three locks with one
     * keyless give two entries. Each entry starts with runtime flags cleared and copies the
     * currently selected lock's status, or 2 when nothing is selected; where a field is set twice,
     * the later call wins.
     */
    private ArrayList<LockConnect> refreshLockConnectList(ArrayList<Lock> lockList) {
        Log.i(logTitle, "refreshLockConnectList");
        ArrayList<LockConnect> lockConnectList = new ArrayList();

        if (lockList.size() > 0) {
            for (Lock lock : lockList) {
                LockConnect lockConnect = new LockConnect();
                lockConnect.setLockName(lock.getName());
                lockConnect.setLockDeviceName(lock.getDeviceName());
                lockConnect.setLockOwnerID(lock.getOwnerID());
                lockConnect.setLockAutoLockTime(lock.getAutoLockTime());
                lockConnect.setLockEditable(lock.getEditable() != 0);
                lockConnect.setLockRegistered(lock.getRegistered() != 0);
                lockConnect.setLockNearfieldEnabled(lock.getNearFieldEnabled() != 0);
                lockConnect.setTouchRange(lock.getTouchRange());
                lockConnect.setLockInDatabase(true);
                // Placeholder status; it is replaced a few lines down.
                lockConnect.setLockStatus(2);
                lockConnect.setBattery(lock.getBatteryLevel());
                lockConnect.setLockTouchEnabled(lock.getTouchEnabled() == 1);
                lockConnect.setTouchRange(lock.getTouchRange());
                lockConnect.setNearfieldRange(lock.getNearFieldRange());

                lockConnect.setLockIndoorEnabled(lock.getIndoor() != 0);
                lockConnect.setLatitude(lock.getLatitude());
                lockConnect.setLongitude(lock.getLongitude());
                // Runtime display and range flags start cleared for every rebuilt entry.
                lockConnect.setNotificationShown(false);
                lockConnect.setIndoor(false);
                lockConnect.setOutOfRange(false);
                lockConnect.setLockNearfieldEnabled(lock.getNearFieldEnabled() != 0);
                lockConnect.setLockUnlockIndoorOnce((lock.getIndoorUnlockOnce() != 0));

                // Every entry, not just the selected lock's, takes the selected lock's status.
                if (Core.getInstance().getSelectedLockConnect() != null)
                {
                    lockConnect.setLockStatus(Core.getInstance().getSelectedLockConnect().getLockStatus());
                }else
                {
                    lockConnect.setLockStatus(2);
                }

                lockConnect.setBattery(lock.getBatteryLevel());

                ArrayList<Key> keyList = DbAdapter.getKeyListForLock(lock.getDeviceName());
                if (keyList.size() > 0) {
                    // Only the first key of the lock supplies the encrypted key, slot, type,
                    // master ID and UUID.
                    Key key = keyList.get(0);
                    lockConnect.setKeyEncryptedKey(key.getEncryptedKey());
                    lockConnect.setKeyAssignedSlot(key.getAssignedSlot());
                    lockConnect.setKeyType(key.getType());
                    lockConnect.setKeyMasterID(key.getMasterID());
                    lockConnect.setKeyUUID(key.getUuid());

                    Log.i(logTitle, "refreshLockConnectList" + " keyEncryptedKey=" + key.getEncryptedKey() + " keyAssignedSlot=" + key.getAssignedSlot() + " keyType=" + key.getType() + " keyMasterID=" + key.getMasterID());
                    lockConnectList.add(lockConnect);
                }
            }
        }

        return lockConnectList;
    }

    /**
     * Rebuilds Core's lock list from the given locks; with needSync true it also sends the new
     * list as a parcelable extra under LOCKCONNECT_LIST_REFRESH.
     */
    public void reloadLockServiceLockConnectList(ArrayList<Lock> lockList, boolean needSync) {
        Log.i(logTitle, "reloadLockServiceLockConnectList");
        Core core = Core.getInstance();
        // Old entries are dropped before the rebuilt list is installed.
        core.getLockConnectList().clear();
        core.setLockConnectList(refreshLockConnectList(lockList));

        if (needSync) {
            Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCKCONNECT_LIST_REFRESH");
            intent.putParcelableArrayListExtra("LockConnectList", core.getLockConnectList());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * After close, mLeGatt is null, the receiver is gone and the tasks and messages pending on
     * mHandler are removed.
     */
    public void close() {
        // The connection is cancelled while the reference is still held; after the next line every
        // mLeGatt-guarded path is a no-op until initialize runs again.
        if (mLeGatt != null) {
            mLeGatt.cancelLockConnection();
        }
        mLeGatt = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }

    /**
     * Every 60 s checks all stored keys for guest "G" keys whose end time has passed. If the key
     * belongs to the current owner, the key and its lock are deleted locally, the lock leaves
     * Core's list, a selected connection to it is dropped and LOCK_REMOVE_SHARE_KEY goes out. For
     * anyone else's key, a deleteKey task is queued for scheduleBleTask to send to the lock, the
     * local key is deleted and LOCK_REFRESH_SHARE_KEY goes out.
     */
    private void scheduleKeyValidation() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Key> guestKeyList = DbAdapter.getAllKeyList();
                Timestamp currentDateTime = new Timestamp(new Date().getTime());
                Log.d(logTitle, "scheduleKeyValidation guestKeys size=" + guestKeyList.size());
                if (guestKeyList.size() > 0) {
                    for (Key guestKey : guestKeyList) {
                        Log.d(logTitle, "scheduleKeyValidation guestKey name=" + guestKey.getName() + " type=" + guestKey.getType());
                        Log.d(logTitle, "scheduleKeyValidation guestKey OwnerID=" + guestKey.getOwnerID() + " Core ownerId=" + Core.getInstance().getOwnerId());
                        Log.d(logTitle, "scheduleKeyValidation endTime=" + guestKey.getEndTime() + " current=" + currentDateTime);
                        // Admin "A" keys are skipped, so their end time, set equal to the start at
                        // registration, does not expire them.
                        if (guestKey.getType().equals("G")) {
                            // Strict comparison: a key whose end time equals the current instant
                            // is kept until the next pass.
                            if (guestKey.getEndTime().before(currentDateTime)) {
                                Core core = Core.getInstance();
                                if (guestKey.getOwnerID().equals(Core.getInstance().getOwnerId())) {
                                    Log.d(logTitle, "scheduleKeyValidation deleteKey name=" + guestKey.getName());
                                    DbAdapter.deleteKey(guestKey);
                                    DbAdapter.deleteLock(guestKey.getLockDeviceName());

                                    // Moves Core to lock view stage 4 before the lock is removed
                                    // from its list.
                                    core.setLockViewStage(4);
                                    core.removeFromLockConnectList(guestKey.getLockDeviceName());
                                    if (core.getSelectedLockConnect() != null
                                            && core.getSelectedLockConnect().getLockDeviceName().equals(guestKey.getLockDeviceName())) {
                                        Log.d(logTitle, "disconnectLock 2");
                                        mLeGatt.disconnectLock();
                                        Log.d(logTitle, "setSelectedLockConnect null 1");
                                        core.setSelectedLockConnect(null);
                                    }
                                    Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_REMOVE_SHARE_KEY");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("LOCK_NAME", guestKey.getLockDeviceName());
                                    bundle.putString("KEY_NAME", guestKey.getName());
                                    intent.putExtras(bundle);
                                    LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(intent);

                                } else {
                                    Log.d(logTitle, "scheduleKeyValidation deleteTask");
                                    // Tasks are matched on slot alone, whatever their lock or
                                    // event: with any task already in slot 3, an expired key in
                                    // slot 3 gets no new task and is not deleted, so it is checked
                                    // again next minute. The updateAutoLockTime task queued at
                                    // registration holds slot 1 in the same way.
                                    boolean shouldDelete = true;

                                    ArrayList<Task> taskList = DbAdapter.getAllTaskList();
                                    for (Task task : taskList) {
                                        if (task.getAssignedSlot() == guestKey.getAssignedSlot()) {
                                            shouldDelete = false;
                                            break;
                                        }
                                    }

                                    if (shouldDelete) {
                                        Task task = new Task();
                                        task.setLockID(guestKey.getLockDeviceName());
                                        task.setAssignedSlot(guestKey.getAssignedSlot());
                                        task.setKeyEncryptedID(guestKey.getEncryptedKey());
                                        task.setKeyID(guestKey.getUuid());
                                        task.setMessage(guestKey.getName());
                                        task.setEvent("deleteKey");

                                        DbAdapter.insertTask(task);
                                        DbAdapter.deleteKey(guestKey);

                                        Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_REFRESH_SHARE_KEY");
                                        LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    }
                }
                // Re-posting after the pass makes the interval a gap after each run.
                scheduleKeyValidation();
            }
        }, SCHEDULE_KEY_VALIDATION_TASK_INTERVAL);
    }

    /**
     * Every 30 s, once LeGatt exists and security has passed, hands each queued deleteKey task to
     * LeGatt with the selected lock.
     */
    private void scheduleBleTask() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Task> taskList = DbAdapter.getAllTaskList();

                // Tasks are not removed here, so each 30 second pass sends every queued deleteKey
                // task again to the currently selected lock, once it has passed security.
                if ((mLeGatt != null && Core.getInstance().isSecurityPassed()) && taskList.size() > 0) {
                    for (Task task : taskList) {
                        Log.d(logTitle, "LOCK_CONNECTED_RESPONSE deleteKey task keySlot=" + task.getAssignedSlot());
                        // Tasks with any other event, such as the updateAutoLockTime task queued
                        // at registration, are passed over by this loop.
                        if (task.getEvent().equals("deleteKey")) {
                            Log.d(logTitle, "LOCK_CONNECTED_RESPONSE deleteKey key_slot=" + task.getAssignedSlot());
                            mLeGatt.executeRemoveKeyCommand(task, Core.getInstance().getSelectedLockConnect());
                        }
                    }
                }
                scheduleBleTask();
            }
        }, SCHEDULE_BLE_TASK_INTERVAL);
    }

    /**
     * Every 500 ms performs touch auto-unlock: with security passed and a selected lock, it needs
     * bit 0x01 of Core's lock status clear, touch enabled, indoor mode off, Core's RSSI level
     * above the touch range and the touch-triggered flag set. The flag is cleared before the
     * command, so one touch yields one unlock until it is set again.
     */
    private void scheduleLockStatusTask() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Core core = Core.getInstance();
                if (core.isSecurityPassed() && core.getSelectedLockConnect() != null) {
                    Map<String, byte[]> bundle = new HashMap<>();
                    bundle.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                    // Only a clear low bit goes on: status 0x02 continues, 0x03 stops here.
                    if ((core.getLockStatus() & 0x01) != 0x01) {
                        Log.d(logTitle, "autoUnlockEvent isLockTouchEnabled=" + core.getSelectedLockConnect().isLockTouchEnabled());
                        if (core.getSelectedLockConnect().isLockTouchEnabled()) {
                            if (!core.getSelectedLockConnect().isLockIndoorEnabled()) {
                                // Strict comparison of Core's level against the stored range: with
                                // range 70, a level of 75 passes while 70 does not.
                                if (core.getRssiLevel() > core.getSelectedLockConnect().getTouchRange()) {
                                    if (core.getSelectedLockConnect().isTouchTriggered()) {
                                        Log.d(logTitle, "CMD_UNLOCK_DOOR 1");
                                        core.getSelectedLockConnect().setTouchTriggered(false);
                                        mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, bundle);
                                    }
                                }
                            }
                        }
                    }
                }
                scheduleLockStatusTask();
            }
        }, SCHEDULE_LOCK_STATUS_INTERVAL);
    }

    /**
     * One-second watchdog shared through a field so it can be posted by reference. It runs the
     * RSSI countdown and unsticks a link that stays in STATUS_CONNECTED without passing security,
     * and it re-posts itself whether or not LeGatt exists.
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            Core core = Core.getInstance();
            if (mLeGatt != null) {
                if (core.isLockRangeBypassed() || core.isConnecting()) {
                    mRssiDetectCounter = 60;
                } else {
                    if (mRssiDetectCounter <= 0) {
                        mRssiDetectCounter = 60;
                        core.setLockRangeBypassed(true);
                    } else {
                        mRssiDetectCounter--;
                    }
                }

                // Other GATT states leave the counter as it is.
                switch (mLeGatt.getGattStatus()) {
                    case LeConstant.STATUS_DISCONNECTED:
                        mConnectionStatusCounter = 0;
                        break;
                    case LeConstant.STATUS_CONNECTED:
                        Log.d(logTitle, "monitorConnection STATUS_CONNECTED mConnectionStatusCounter=" + mConnectionStatusCounter);
                        // From 0 the counter climbs on 20 ticks, and the 21st tick cancels; the
                        // counter stays at 20, so the cancel repeats each second until the state
                        // changes to disconnected or passed security.
                        if (mConnectionStatusCounter < 20) {
                            mConnectionStatusCounter++;
                        } else {
                            mLeGatt.cancelLockConnection();
                        }
                        break;
                    case LeConstant.STATUS_PASSED_SECURITY:
                        mConnectionStatusCounter = 0;
                        break;
                }
            }

            mHandler.postDelayed(this, SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL);
        }
    };

    /**
     * Posts the shared runnable; close's removeCallbacksAndMessages(null) also removes it.
     */
    private void scheduleMonitorScanConnect(){
        mHandler.postDelayed(mConnectionRunnable, SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL);
    }

    /**
     * Per-second loop that acts only while the adapter is enabled: it counts down a Bluetooth
     * reset, turns Bluetooth off when Core reports a stall, schedules the background touch bypass,
     * runs the RSSI countdown, sets the max-scan flag, restarts scanning every 30 ticks when
     * security has not passed, and runs the stuck-connection check. It re-posts itself even while
     * the adapter is off.
     */
    private void scheduleMonitorConnection() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(logTitle, "monitorConnection scanTimerCounter=" + mScanTimerCounter + " mScanEnableCounter=" + mScanEnableCounter + " mConnectFailedCounter=" + Core.getInstance().getConnectFailedCounter() + " isLeScanning=" + Core.getInstance().isLeScanning() + " isConnecting=" + Core.getInstance().isConnecting());
                Core core = Core.getInstance();
                if (mBluetoothAdapter.isEnabled()) {
                    if (mIsBleReset) {
                        // From 0 the counter climbs on five ticks; the sixth tick sees 5, clears
                        // the reset state and switches Bluetooth on through LeGatt.
                        if (mBleResetCounter >= 5) {
                            mIsBleReset = false;
                            mBleResetCounter = 0;
                            LeGatt.setBluetooth(true);
                        } else {
                            mBleResetCounter++;
                        }
                    }

                    // A stall reloads the RSSI countdown, zeroes the scan counters and clears the
                    // flag before Bluetooth is switched off through LeGatt.
                    if (core.isBleStalled()) {
                        mRssiDetectCounter = 60;
                        mScanEnableCounter = 0;
                        mScanTimerCounter = 0;
                        core.setBleStalled(false);
                        if (mLeGatt != null) {
                            LeGatt.setBluetooth(false);
                        }
                    }

                    // No flag limits this, unlike the APP_IN_BACKGROUND handler, so one delayed
                    // bypass is posted per tick while the app stays in the background.
                    if (core.isInBackground()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Core.getInstance().setTouchRangeBypassed(true);
                            }
                        }, BYPASS_TOUCH_RANGE_INTERVAL);
                    }

                    if (core.isLockRangeBypassed() || core.isConnecting()) {
                        mRssiDetectCounter = 60;
                    } else {
                        if (mRssiDetectCounter <= 0) {
                            mRssiDetectCounter = 60;
                            core.setLockRangeBypassed(true);
                        } else {
                            mRssiDetectCounter--;
                        }
                    }

                    if (mScanEnableCounter >= 5) {
                        core.setMaxScanEnableReached(true);
                    } else {
                        core.setMaxScanEnableReached(false);
                    }

                    // Counts ticks 0 to 29; at 30 both scan counters reset and, if security has
                    // not passed, a pending connection is dropped and a scan is started, which
                    // scanLeDevice ignores when Core already marks scanning.
                    if (mScanTimerCounter < MAX_SCAN_TIME_LIMIT) {
                        mScanTimerCounter++;
                    } else {
                        mScanEnableCounter = 0;
                        mScanTimerCounter = 0;

                        Log.d(logTitle, "Reset scanTimerCounter isConnecting=" + core.isConnecting());
                        if (!core.isSecurityPassed()) {
                            if (core.isConnecting()) {
                                Log.d(logTitle, "disconnectLock 3");
                                mLeGatt.disconnectLock();
                            }
                            Log.d(logTitle, "scanLeDevice3 true");
                            scanLeDevice(true);
                        }
                    }

                    if (mLeGatt != null) {
                        switch (mLeGatt.getGattStatus()) {
                            case LeConstant.STATUS_DISCONNECTED:
                                mConnectionStatusCounter = 0;
                                break;
                            case LeConstant.STATUS_CONNECTED:
                                Log.d(logTitle, "monitorConnection STATUS_CONNECTED mConnectionStatusCounter=" + mConnectionStatusCounter);
                                if (mConnectionStatusCounter < 20) {
                                    mConnectionStatusCounter++;
                                } else {
                                    mLeGatt.cancelLockConnection();
                                }
                                break;
                            case LeConstant.STATUS_PASSED_SECURITY:
                                mConnectionStatusCounter = 0;
                                break;
                        }
                    }
                }
                scheduleMonitorConnection();
            }
        }, SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL);
    }

    /**
     * Starts or stops the filtered LE scan and records the state in Core. A start request while
     * Core already marks scanning returns with no broadcast. Otherwise GATT_LOCK_STATUS is sent
     * with 8 when the adapter is off, ending the call, or with 3 before starting or stopping. This
     * service's receiver also gets GATT_LOCK_STATUS but acts only on 2, so these notices do not
     * loop back into another scan.
     */
    public void scanLeDevice(boolean enable) {
        Log.d(logTitle, "scanLeDevice=" + enable);

        Core core = Core.getInstance();

        if (enable && core.isLeScanning()) {
            return;
        }
        Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");

        if ((!mBluetoothAdapter.isEnabled() || mBluetoothAdapter == null)) {
            Log.d(logTitle, "scanLeDevice LOCK_STATUS=STATUS_DISABLED");
            intent.putExtra("LOCK_STATUS", 8);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            return;
        }

        intent.putExtra("LOCK_STATUS", 3);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Log.d(logTitle, "Build VERSION=" + Build.VERSION.SDK_INT);
        Log.d(logTitle, "Manufacturer=" + manufacturer + " model=" + model);

        if (enable) {
            Log.d(logTitle, "scanLeDevice mLeScanner startScan");
            // The flag is set before startScan so a repeated start request returns at the first
            // check.
            core.setLeScanning(true);

            ScanSettings.Builder scanSettings = null;

            // Before Android M only scan mode and report delay are set, since the match mode,
            // match count and callback type setters arrived in API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setReportDelay(0);
            } else {
                // In the background the match is aggressive with the maximum advertisement count;
                // in the foreground it is sticky with few advertisements; both report every match
                // at once.
                if (core.isInBackground()) {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setReportDelay(0);
                } else {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setReportDelay(0);
                }
            }

            // Only devices advertising the lock service UUID reach the callback; the name check in
            // the callback narrows this further.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(LeConstant.UUID_LOCKSERVICE))
                    .build();

            List<ScanFilter> filterlist = new ArrayList<>();
            filterlist.add(scanFilter);

            // The same callback object is passed to stopScan, which needs that instance to find
            // the scan.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filterlist, scanSettings.build(), mScanCallBack);
        } else {
            Log.d(logTitle, "scanLeDevice mLeScanner stopScan bluetoothStatus=" + mBluetoothAdapter.isEnabled());
            // Core's flag is cleared before the stop call, so even when stopping throws, a later
            // start request is not blocked.
            core.setLeScanning(false);
            try {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
            } catch (Exception e) {
                Log.e(logTitle, e.getLocalizedMessage());
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (device.getName() != null) {
                if (checkScannedDeviceBeforeAdd(device.getName())) {
                    processScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    addScannedLockToList(result.getDevice());
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanFailed(int errorCode) {
            // Only a registration failure triggers recovery; the other codes are logged.
            super.onScanFailed(errorCode);

            switch (errorCode) {
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_ALREADY_STARTED");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    // A connect in progress is dropped first, then after 1 s the adapter is
                    // disabled, Core records the restart request and the scan state is stopped.
                    if (mLeGatt != null) {
                        if (Core.getInstance().isConnecting()) {
                            Log.d(logTitle, "disconnectLock 1");
                            mLeGatt.disconnectLock();
                        }
                    }

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothAdapter.getDefaultAdapter().disable();
                            Core.getInstance().setRestartBLE(true);
                            Log.d(logTitle, "scanLeDevice1 false");
                            scanLeDevice(false);
                        }
                    }, 1000);
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_INTERNAL_ERROR");
                    break;
            }

        }
    };

    /**
     * Decides whether a scan result should open a connection. For a selected lock it rejects weak
     * signals: the limit is the touch range negated minus 5, so range 70 gives -75; -80 is
     * rejected, -74 passes. The gate holds outside stage 8 unless range bypass is on, and in stage
     * 8 only while in the background. Then, if no connection is in progress and security has not
     * passed, stages 7, 5 and 6 connect for hardware check, verification or registration when the
     * name equals the stage ID, and any other stage connects normally to the selected lock.
     */
    private void processScanResult(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName;
        String publicAddress = device.getAddress();
        LeUtilities.BleAdvertisedData bleAdvertisedData = LeUtilities.parseAdertisedData(scanRecord);
        deviceName = device.getName();

        // Falls back to the name parsed from the advertisement when the system reports none.
        if (device.getName() == null) {
            deviceName = bleAdvertisedData.getName();
        }

        final String finalDeviceName = deviceName;
        final Core core = Core.getInstance();

        // Extra logging for one device name only; it does not change the flow.
        if(deviceName.equals("ADLock_Hp10010")) {
            Log.d(logTitle, "deviceName="+deviceName);
            Log.d(logTitle, "rssi="+rssi);
            Log.d(logTitle, "lockViewStage="+core.getLockViewStage());
            Log.d(logTitle, "isLockRangeBypassed="+core.isLockRangeBypassed());
        }

        if(core.getSelectedLockConnect() != null) {
            int lockReceptionLimit = core.getSelectedLockConnect().getTouchRange() * -1;
            lockReceptionLimit -= 5;

            if (core.getLockViewStage() != 8) {
                if (!core.isLockRangeBypassed()) {
                    if (rssi < lockReceptionLimit) {
                        Log.d(logTitle, "processScanResult reject 1");
                        return;
                    }
                }
            } else {
                if (core.isInBackground()) {
                    if (!core.isLockRangeBypassed()) {
                        if (rssi < lockReceptionLimit) {
                            Log.d(logTitle, "processScanResult reject 2");
                            return;
                        }
                    }
                }
            }
        }

        // Posting defers the connect until this callback has returned.
        Handler handler = new Handler();
        if (!core.isConnecting()) {
            if (!core.isSecurityPassed()) {
                if (core.getLockViewStage() == 7) {
                    Log.d(logTitle, "LOCK_VIEW_SCAN");

                    // Core is marked connecting before the post, so further results that arrive
                    // first stop at the connecting check.
                    if (core.getHwVersionCheckID().equals(deviceName)) {
                        core.setConnecting(true);

                        handler.post(new Runnable() {
                            public void run() {
                                Log.d(logTitle, "CONNECT_LOCK_HW_VERSION_VERIFY -->");
                                Log.d(logTitle, "scanLeDevice4 false");
                                scanLeDevice(false);
                                mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_HW_VERSION_VERIFY);
                            }
                        });
                    }

                } else if (core.getLockViewStage() == 5) {
                    Log.d(logTitle, "LOCK_VIEW_VERIFICATION");
                    if (core.getLockVerificationId().equals(deviceName)) {
                        core.setConnecting(true);
                        handler.post(new Runnable() {
                            public void run() {
                                Log.d(logTitle, "CONNECT_LOCK_VERIFICATION -->");
                                Log.d(logTitle, "scanLeDevice5 false");
                                scanLeDevice(false);
                                mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_VERIFICATION);
                            }
                        });
                    }
                } else if (core.getLockViewStage() == 6) {
                    Log.d(logTitle, "LOCK_VIEW_REGISTRATION");
                    if (core.getLockRegistrationId().equals(deviceName)) {
                        core.setConnecting(true);
                        // Registration IDs containing "_C" use the registration connection; all
                        // others go through passcode confirmation.
                        if (core.getLockRegistrationId().contains("_C")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Log.d(logTitle, "CONNECT_LOCK_REGISTRATION -->");
                                    Log.d(logTitle, "scanLeDevice6 false");
                                    scanLeDevice(false);
                                    mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_REGISTRATION);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    Log.d(logTitle, "CONNECT_LOCK_PASSCODE_CONFIRM -->");
                                    Log.d(logTitle, "scanLeDevice7 false");
                                    scanLeDevice(false);
                                    mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_PASSCODE_CONFIRM);
                                }
                            });
                        }
                    }
                } else {
                    if (core.getSelectedLockConnect() != null) {
                        LockConnect selectedLockConnect = core.getSelectedLockConnect();
                        final String selectedName = selectedLockConnect.getLockDeviceName();
                        if (deviceName.equals(selectedName)) {
                            Log.d(logTitle, "selectedName=" + selectedName + " keyType=" + selectedLockConnect.getKeyType());

                            // Admin "A" keys skip these checks and connect in any stage that
                            // reaches here. Other keys connect only in stage 8, not during the 10
                            // s alert block, and not while any key of this owner for the lock has
                            // a start time in the future.
                            if (!selectedLockConnect.getKeyType().equals("A")) {
                                if (core.getLockViewStage() != 8) {
                                    return;
                                }

                                if (mIsErrorNotificationSent) {
                                    return;
                                }

                                ArrayList<Key> keyList = DbAdapter.getKeyListForLock(selectedLockConnect.getLockDeviceName());
                                for (Key guestKey : keyList) {
                                    Log.d(logTitle, "key getOwnerId=" + guestKey.getOwnerID() + " core getOwnerId=" + core.getOwnerId());
                                    if (guestKey.getOwnerID().equals(core.getOwnerId())) {
                                        Timestamp currentDateTime = new Timestamp(new Date().getTime());
                                        Log.d(logTitle, "key getStartTime=" + guestKey.getStartTime() + " dateTime=" + currentDateTime);
                                        // A start time of 10:00 checked at 09:30 is refused, and
                                        // the alert shows the start as "MM/dd/yyyy HH:mm" after
                                        // the failure subtitle.
                                        if (guestKey.getStartTime().after(currentDateTime)) {
                                            Log.d(logTitle, "share key connect lock denied");
                                            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                            String dateString = dateFormat.format(guestKey.getStartTime());
                                            String message = getString(R.string.lock_connect_failed_subtitle) + " " + dateString;
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArray("ALERT_MESSAGE_INFO", new String[]{getString(R.string.lock_connect_failed_title), message, "guest", "CONNECT_LOCK"});
                                            Intent alertMessageIntent = new Intent("tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE");
                                            alertMessageIntent.putExtras(bundle);
                                            LocalBroadcastManager.getInstance(this).sendBroadcast(alertMessageIntent);
                                            mIsErrorNotificationSent = true;
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mIsErrorNotificationSent = false;
                                                }
                                            }, 10000);
                                            return;
                                        }
                                    }
                                }
                            }
                            // Unlike the stage branches, which stop scanning inside the post, this
                            // path marks connecting and stops the scan before posting.
                            core.setConnecting(true);
                            Log.d(logTitle, "scanLeDevice8 false");
                            scanLeDevice(false);

                            handler.post(new Runnable() {
                                public void run() {
                                    Log.d(logTitle, "CONNECT_LOCK_NORMAL --> deviceName=" + finalDeviceName + " selectedName=" + selectedName);
                                    Intent connectStatusIntent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
                                    connectStatusIntent.putExtra("LOCK_STATUS", 4);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectStatusIntent);
                                    // A status 4 notice goes out just before the normal
                                    // connection, which carries the timestamp and open-lock flags.
                                    mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_NORMAL, mIsTimestampUpdated, mIsOpenLock);
                                }
                            });
                        }
                    } else {
                        Log.d(logTitle, "selectedLockConnect is null");
                    }
                }
            }
        }
    }

    /**
     * Tells the screens about a scanned lock by name; in stage 7 names already in Core's lock list
     * are skipped, and in other stages every accepted result is broadcast, repeats included.
     */
    private void addScannedLockToList(BluetoothDevice device) {

        if (Core.getInstance().getLockViewStage() == 7) {
            if (Core.getInstance().getLockConnectList().size() > 0) {
                for (LockConnect lockConnect : Core.getInstance().getLockConnectList()) {
                    if (lockConnect.getLockDeviceName().equals(device.getName())) {
                        return;
                    }
                }
            }
        }

        Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_SCANNED_LOCK");
        intent.putExtra("LOCK_SCANNED", device.getName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Accepts names containing either tag, case-sensitive: "KFLock_T1" passes, "kflock" and a null
     * or empty name do not.
     */
    private boolean checkScannedDeviceBeforeAdd(String deviceName) {
        if ( TextUtils.isEmpty(deviceName) ){
            return false;
        }
        if (deviceName.contains("KeeFree")){
            return true;
        }
        if( deviceName.contains("KFLock")) {
            return true;
        }
        return false;
    }

    /**
     * Handles the actions listed in serviceIntentFilter with one switch; each case reads its
     * extras and acts through Core, LeGatt or DbAdapter.
     */
    private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTitle, "onReceive action=" + intent.getAction());
            final String action = intent.getAction();

            Map<String, byte[]> bundle = new HashMap<>();
            final Core core = Core.getInstance();

            switch (action) {
                // Lock and unlock need LeGatt and passed security; the selected lock's hex key
                // string is turned into bytes for the command.
                case "tw.com.velvetor.ezsmart.GATT_LOCK_DOOR":
                    if (mLeGatt != null && core.isSecurityPassed()) {
                        Log.i(logTitle, "GATT_LOCK_DOOR");
                        if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                            bundle.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_LOCK_DOOR, bundle);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR":
                    if (mLeGatt != null && core.isSecurityPassed()) {
                        if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                            Log.e(logTitle, "CMD_UNLOCK_DOOR name=" + core.getSelectedLockConnect().getLockDeviceName());
                            bundle.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                            Log.e(logTitle, "CMD_UNLOCK_DOOR 3");
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, bundle);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_LOCK_STATUS":
                    // A missing extra reads as 2, the disconnected status.
                    int status = intent.getIntExtra("LOCK_STATUS", 2);
                    Log.d(logTitle, "GATT_LOCK_STATUS status=" + status);

                    // 2: disconnected
                    if (status == 2) {
                        // On disconnect, the connecting mark and RSSI monitoring are cleared, and
                        // scanning restarts only in stage 8.
                        core.setConnecting(false);

                        if (mLeGatt != null) {
                            mLeGatt.monitorRssiValue(false);
                        }

                        if (core.getLockViewStage() == 8) {
                            Log.d(logTitle, "scanLeDevice9 true");
                            scanLeDevice(true);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS":

                    // The response array holds the kind in [0] (LOCK_RESPONSE or KEY_RESPONSE),
                    // the status or encrypted key in [1], the lock name or key UUID in [2] and the
                    // reset mode in [3]; the failure words in [1] are checked before the kind.
                    Bundle extras = intent.getExtras();
                    String[] regResponse = extras.getStringArray("REGISTRATION_RESPONSE");
                    if (regResponse == null) {
                        Log.e(logTitle, "regResponse is null");
                        return;
                    }

                    Log.d(logTitle, "GATT_REGISTRATION_STATUS regResponse status=" + regResponse[1]);

                    if (regResponse[1].equals("FAILURE") || regResponse[1].equals("NOTINREG") || regResponse[1].equals("DUPLICATE")) {
                        Intent registrationResponseIntent;
                        // After a soft reset the failure goes out as LOCK_REGISTRATION_STATUS and
                        // the selection is kept; otherwise the selection is cleared and
                        // LOCK_REGISTRATION_RESPONSE names the exact failure.
                        if (regResponse[3].equals("SOFT_RESET")) {
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_STATUS FAILED");
                            registrationResponseIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
                            registrationResponseIntent.putExtra("LOCK_REGISTRATION_STATUS", "FAILED");
                        } else {

                            registrationResponseIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_RESPONSE");
                            Log.d(logTitle, "setSelectedLockConnect null 2");
                            core.setSelectedLockConnect(null);

                            if (regResponse[1].equals("DUPLICATE")) {
                                registrationResponseIntent.putExtra("REGISTRATION_STATUS", "DUPLICATE");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE DUPLICATE");
                            } else if (regResponse[1].equals("NOTINREG")) {
                                registrationResponseIntent.putExtra("REGISTRATION_STATUS", "NOTINREG");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE NOTINREG");
                            } else {
                                registrationResponseIntent.putExtra("REGISTRATION_STATUS", "FAILED");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE FAILED");
                            }

                        }
                        LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(registrationResponseIntent);
                    } else if (regResponse[0].equals("LOCK_RESPONSE")) {
                        // The display name and device name both come from [2] and the encrypted
                        // key from [1]; the defaults below are replaced in part by the name-tag
                        // chain.
                        Lock _lock = new Lock();
                        String registrationLockName = regResponse[2];
                        String registrationLockDeviceName = regResponse[2];
                        String registrationEncryptedKey = regResponse[1];

                        Log.e(logTitle, "GATT_REGISTRATION_STATUS lockName=" + registrationLockName + " lockDeviceName=" + registrationLockDeviceName);

                        _lock.setName(registrationLockName);
                        _lock.setDeviceName(registrationLockDeviceName);
                        _lock.setAutoLockTime(30);
                        _lock.setBatteryLevel(999);
                        _lock.setEditable(1);
                        _lock.setOwnerID(mSetting.getOwnerID());
                        _lock.setRegistered(1);
                        _lock.setTouchRange(70);
                        _lock.setTouchEnabled(0);
                        _lock.setNearFieldRange(70);
                        _lock.setNearFieldEnabled(0);
                        _lock.setVersion(Core.getInstance().getVersion());
                        _lock.setPasscode(Core.getInstance().getPasscode());

                        _lock.setOutSaveZone(0);
                        _lock.setIndoor(0);
                        _lock.setLatitude(0.0);
                        _lock.setLongitude(0.0);
                        _lock.setIndoorUnlockOnce(0);

                        // Name tags are tested with contains, top to bottom, and the first match
                        // wins. A device name carrying several tags gets the settings of the
                        // earliest one in this chain; "_B" leaves "_B+" names to the next branch.
                        if(_lock.getDeviceName().contains("_B") && !_lock.getDeviceName().contains("_B+"))
                        {
                            // In this branch near-field enabled keeps the 0 set above; it is the
                            // near-field range that is zeroed.
                            _lock.setTouchEnabled(1);
                            _lock.setNearFieldRange(0);

                        }else if(_lock.getDeviceName().contains("_B+"))
                        {
                            _lock.setTouchEnabled(0);
                            _lock.setNearFieldEnabled(0);

                        }else if(_lock.getDeviceName().contains("_T"))
                        {
                            _lock.setTouchEnabled(1);
                            _lock.setNearFieldEnabled(0);

                        }else if(_lock.getDeviceName().contains("_C"))
                        {
                            _lock.setTouchEnabled(1);
                            _lock.setNearFieldEnabled(1);

                        }else if(_lock.getDeviceName().contains("_K"))
                        {
                            _lock.setTouchEnabled(1);
                            _lock.setNearFieldEnabled(0);

                        }else if(_lock.getDeviceName().contains("_P"))
                        {
                            _lock.setTouchEnabled(1);
                            _lock.setNearFieldEnabled(0);

                        }else if(_lock.getDeviceName().contains("_M"))
                        {
                            _lock.setTouchEnabled(0);
                            _lock.setNearFieldEnabled(0);

                        }else if(_lock.getDeviceName().contains("_H")
                                || _lock.getDeviceName().contains("_A"))
                        {
                            _lock.setTouchEnabled(1);
                            _lock.setNearFieldEnabled(0);

                        }else if(_lock.getDeviceName().contains("_D"))
                        {
                            _lock.setTouchEnabled(0);
                            _lock.setNearFieldEnabled(1);


                        }else if(_lock.getDeviceName().contains("_R"))
                        {
                            _lock.setTouchEnabled(0);
                            _lock.setNearFieldEnabled(0);

                        }else{
                            // Names with none of the tags get touch and near field off, the same
                            // as "_M" and "_R".
                            _lock.setTouchEnabled(0);
                            _lock.setNearFieldEnabled(0);
                        }

                        // Sets the same passcode as earlier again, but only when a registration ID
                        // is present.
                        if (Core.getInstance().getLockRegistrationId().length() > 0) {
                            _lock.setPasscode(Core.getInstance().getPasscode());
                        }
                        _lock.setSensitivity(163);
                        _lock.setUuid(UUID.randomUUID().toString());
                        DbAdapter.insertLock(_lock);

                        // Set selected lock
                        Setting setting = DbAdapter.getSetting();
                        setting.setLastSelectedLockID(_lock.getDeviceName());
                        DbAdapter.updateSetting(setting);

                        // The new lock gets an admin "A" key in slot 1 holding the encrypted key
                        // from the response.
                        Key key = new Key();
                        key.setName(registrationLockName + " key");
                        key.setLockDeviceName(registrationLockDeviceName);
                        key.setMasterID("NONE");
                        key.setUuid(UUID.randomUUID().toString());
                        key.setAssignedSlot(1);

                        key.setType("A");

                        key.setEncryptedKey(registrationEncryptedKey);
                        key.setOwnerID(mSetting.getOwnerID());

                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar cal = Calendar.getInstance();
                        // Formatting and parsing back drops the milliseconds, so 12:34:56.789 is
                        // stored as 12:34:56; start and end are equal, which the expiry check
                        // ignores for "A" keys.
                        Timestamp timestamp = Timestamp.valueOf(dateFormat.format(cal.getTime()));
                        key.setStartTime(timestamp);
                        key.setEndTime(timestamp);
                        DbAdapter.insertKey(key);

                        // Queued in slot 1 with no lock ID; the 30 s task loop does not send it,
                        // but its slot blocks guest-key removal tasks for slot 1.
                        Task task = new Task();
                        task.setKeyID(key.getUuid());
                        task.setKeyEncryptedID("None");
                        task.setEvent("updateAutoLockTime");
                        task.setMessage("None");
                        task.setAssignedSlot(1);
                        DbAdapter.insertTask(task);

                        // Holds the receiver's thread for 100 ms before the lock list is rebuilt.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Rebuilds Core's list from the database without a sync broadcast; the new
                        // lock qualifies because its key was just stored.
                        reloadLockServiceLockConnectList(DbAdapter.getLockList(), false);

                        Intent registrationResponseIntent;
                        // A soft reset keeps the link open; otherwise the connection is cancelled
                        // before LOCK_REGISTRATION_RESPONSE goes out.
                        if (regResponse[3].equals("SOFT_RESET")) {
                            registrationResponseIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
                            registrationResponseIntent.putExtra("LOCK_REGISTRATION_STATUS", "SUCCESS");
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_STATUS SUCCESS");
                        } else {
                            mLeGatt.cancelLockConnection();

                            registrationResponseIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_RESPONSE");
                            registrationResponseIntent.putExtra("REGISTRATION_STATUS", "SUCCESS");
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE SUCCESS");
                        }

                        core.setAllowToConnect(false);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationResponseIntent);

                        // Locks whose name contains "_K" are then asked for keypad slot 11.
                        if (registrationLockName.contains("_K")) {
                            bundle.put("KEYPAD_SLOT", Utilities.intToByte(11));
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_READ_KEYPAD_CODE, bundle);
                        }
                    } else if (regResponse[0].equals("KEY_RESPONSE")) {
                        Log.d(logTitle, "GATT_REGISTRATION_STATUS: KEY_RESPONSE");
                        // [2] is the key UUID and [1] the new encrypted key; the stored key,
                        // temporary keys, LeGatt's registration mode and the selected lock's
                        // cached key are updated in turn so later commands use the new key.
                        Key _key = DbAdapter.getKeyUsingUUID(regResponse[2]);
                        _key.setEncryptedKey(regResponse[1]);
                        DbAdapter.updateKey(_key);

                        DbAdapter.deleteAllTempKey();
                        mLeGatt.setIsKeyRegistrationActive(false);
                        mLeGatt.cancelLockConnection();
                        core.getSelectedLockConnect().setKeyEncryptedKey(regResponse[1]);
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_LOCK_UPDATE":
                    Bundle bundleExtras = intent.getExtras();
                    String[] lockUpdateInfo = bundleExtras.getStringArray("LOCK_UPDATE_INFO");
                    // Written with the constant first so a null entry gives false instead of an
                    // exception; other update kinds are ignored here.
                    if ("UpdateSensitivity".equals(lockUpdateInfo[0])) {
                        mSensitivityValue = 0;
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_NEW_RECORD":
                    Record newRecord = intent.getParcelableExtra("NewRecord");
                    int recordKeySlot = intent.getIntExtra("KeySlot", 0);
                    // Records with slot 0, including a missing KeySlot extra, are dropped unsaved
                    // and unannounced.
                    if (recordKeySlot == 0) {
                        return;
                    }
                    DbAdapter.insertRecord(newRecord);

                    Log.d(logTitle, "GATT_NEW_RECORD LOCK_REFRESH_LOG");
                    Intent recordIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REFRESH_LOG");
                    LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(recordIntent);
                    break;
                case "tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP":
                    // Once set, later normal connections pass true to connectLock.
                    mIsTimestampUpdated = true;
                    break;
                case "tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK":
                    // Ignored after close; otherwise the selection is cleared before the
                    // disconnect.
                    if (mLeGatt == null) {
                        return;
                    }
                    Log.d(logTitle, "setSelectedLockConnect null 4");
                    core.setSelectedLockConnect(null);
                    Log.d(logTitle, "disconnectLock 4");
                    mLeGatt.disconnectLock();
                    break;
                case "tw.com.velvetor.ezsmart.GATT_SECURITY_ERROR":
                    Log.d(logTitle, "LockService GATT_SECURITY_ERROR");

                    // Acts outside stage 8, or in any stage while in the background: it notifies,
                    // deletes the stored lock when the key slot is below 16, flags the error and
                    // clears the selection. Slot 3 removes the lock; slot 16 keeps it stored but
                    // still deselected.
                    if (core.getLockViewStage() != 8 || core.isInBackground()) {
                        Log.d(logTitle, "Remove lock");

                        NotificationHelper.showNotification(LockService.this.getResources().getString(R.string.key_security_error_title), LockService.this.getResources().getString(R.string.key_security_error_message), getApplicationContext());

                        if (core.getSelectedLockConnect().getKeyAssignedSlot() < 16) {
                            DbAdapter.deleteLock(core.getSelectedLockConnect().getLockDeviceName());
                        }
                        core.setSecurityErrorShow(true);
                        Log.d(logTitle, "setSelectedLockConnect null 3");
                        core.setSelectedLockConnect(null);
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_REGKEY":
                    Log.d(logTitle, "GATT_REGKEY");
                    // The disconnect is issued at least 200 ms after the REGKEY command call
                    // returns, on the receiver's thread.
                    bundle.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                    mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_REGKEY, bundle);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(logTitle, "disconnectLock 5");
                    mLeGatt.disconnectLock();
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_SET_CONNECTION_DEVICE":
                    bundleExtras = intent.getExtras();
                    String[] connectSettingInfo = bundleExtras.getStringArray("CONNECTION_INFO");

                    // "Register" and unknown modes block connecting; "Connect" and "Adjust" allow
                    // it.
                    switch (connectSettingInfo[0]) {
                        case "Register":
                            core.setAllowToConnect(false);
                            break;
                        case "Connect":
                            core.setAllowToConnect(true);
                            break;
                        case "Adjust":
                            core.setAllowToConnect(true);
                            break;
                        default:
                            core.setAllowToConnect(false);
                            break;
                    }

                    Log.d(logTitle, "LOCK_SET_CONNECTION_DEVICE lockDeviceName=" + connectSettingInfo[1]);
                    // A name not found is only logged.
                    boolean isLockExist = Core.getInstance().setSelectedLockConnectUsingLockName(connectSettingInfo[1]);
                    if (!isLockExist) {
                        Log.e(logTitle, "LOCK_SET_CONNECTION_DEVICE setConnectInfo[1] doesn't exist");
                    }
                    break;
                case "tw.com.velvetor.ezsmart.APP_IN_BACKGROUND":
                    int background = intent.getIntExtra("Background", 0);

                    // A non-zero extra means background; a missing extra counts as foreground.
                    core.setInBackground(background != 0);
                    Log.d(logTitle, "APP_IN_BACKGROUND background=" + core.isInBackground());

                    if (core.isInBackground()) {
                        // The first background notice posts one bypass 60 s later; repeats inside
                        // that window add none, and a foreground notice does not cancel the
                        // pending one.
                        if (!mIsBackgroundTriggered) {
                            mIsBackgroundTriggered = true;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsBackgroundTriggered = false;
                                    Core.getInstance().setTouchRangeBypassed(true);
                                }
                            }, BYPASS_TOUCH_RANGE_INTERVAL);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_REGISTRATION_FAILED":
                    Log.d(logTitle, "LOCK_REGISTRATION lockDeviceName=" + intent.getStringExtra("LOCK_DEVICE_NAME"));
                    // Reselects the lock by name, allows connecting again and stops scanning.
                    core.setSelectedLockConnectUsingLockName(intent.getStringExtra("LOCK_DEVICE_NAME"));
                    core.setAllowToConnect(true);
                    Log.d(logTitle, "scanLeDevice10 false");
                    scanLeDevice(false);
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_ADJUST_SENSITIVITY":
                    // A missing extra gives level 1. The level is handed to LeGatt; if security
                    // has already passed it is sent at once with both sequence bytes at 1, after
                    // which LeGatt and this field are zeroed, otherwise it stays stored in both.
                    mSensitivityValue = intent.getIntExtra("SENSITIVITY_LEVEL", 0x01);
                    Log.d(logTitle, "LOCK_ADJUST_SENSITIVITY sensitivityValue=" + mSensitivityValue);

                    if (mLeGatt != null) {
                        mLeGatt.setSensitivityValue(mSensitivityValue);
                        if(mLeGatt.getGattStatus() == LeConstant.STATUS_PASSED_SECURITY){

                            byte[] sentSensitivity = new byte[1];
                            sentSensitivity[0] = (byte)mSensitivityValue;
                            bundle.put("SENSITIVITY", sentSensitivity);

                            byte[] seq1 = new byte[1];
                            seq1[0] = 1;
                            bundle.put("SEQ1", seq1);

                            byte[] seq2 = new byte[1];
                            seq2[0] = 1;
                            bundle.put("SEQ2", seq2);

                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_ADJUST_SENSITIVITY, bundle);
                            mLeGatt.setSensitivityValue(0);
                            mSensitivityValue = 0;
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL":
                    bundleExtras = intent.getExtras();
                    // A missing key reads as 0, which stops the scan; any non-zero value starts
                    // it.
                    int scanControlFlag = bundleExtras.getInt("SCAN_CONTROL_SWITCH");
                    Log.d(logTitle, "scanLeDevice11 " + (scanControlFlag != 0));
                    scanLeDevice(scanControlFlag != 0);
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_START":
                    Log.d(logTitle, "LOCK_LOCATION_SERVICE_START");
                    // Both location cases use the LocationService made in onBind.
                    mLocService.startLocationServiceUpdate();
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP":
                    Log.d(logTitle, "LOCK_LOCATION_SERVICE_STOP");
                    mLocService.stopLocationServiceUpdate();
                    break;

                default:
                    Log.e(logTitle, "received unknown intent=" + action);
                    break;
            }
        }
    };

    /**
     * Lists every action the receiver's switch handles; a new case also needs its action added
     * here or it will never be delivered.
     */
    private static IntentFilter serviceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_DOOR");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_UPDATE");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_NEW_RECORD");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_SECURITY_ERROR");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_REGKEY");

        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_SET_CONNECTION_DEVICE");
        intentFilter.addAction("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_FAILED");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_ADJUST_SENSITIVITY");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_START");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP");

        return intentFilter;
    }
}
