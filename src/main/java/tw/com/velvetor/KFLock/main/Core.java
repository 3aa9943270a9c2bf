/*
 * Holds the app's in-memory state in one lazily created instance: the list of lock connections and
 * the selected one, connection and scan flags, RSSI, lock status, registration and verification
 * ids, hardware version and passcode. Values are plain fields with getters and setters; one
 * component writes them and another reads them, with no locking beyond getInstance. The owner id
 * is not kept here but read from the database on each call, so DbAdapter.init has to run first.
 */
package tw.com.velvetor.KFLock.main;

import java.util.ArrayList;

import tw.com.velvetor.KFLock.db.DbAdapter;
import tw.com.velvetor.KFLock.model.LockConnect;

/**
 * The app's shared state between its screens, LockService and LeGatt.
 */
public class Core {
    private static Core sInstance;

    /**
     * Null until selected; LeGatt reads it for the battery level and encrypted key.
     */
    private LockConnect mSelectedLockConnect;
    /**
     * setLockConnectList stores the caller's list itself, and getLockConnectList hands out that
     * same list, so changes by either side show here.
     */
    private ArrayList<LockConnect> mLockConnectList = new ArrayList<>();
    /**
     * Written by LeGatt as 100 plus the RSSI in dBm.
     */
    private int mRssiLevel = 0;
    private String mLockRegistrationId = "";
    private String mLockVerificationId = "";
    private String mHwVersionCheckID = "";
    private int mLockViewStage = 0;
    /**
     * Set true by LeGatt on a successful connected response and false when its link is closed.
     */
    private boolean mSecurityPassed = false;
    /**
     * The raw status byte from the lock's connected response or acknowledgement.
     */
    private int mLockStatus = 0;
    private boolean mLockRangeBypassed = false;
    private boolean mTouchRangeBypassed = false;
    private boolean mConnecting = false;
    private boolean mLeScanning = false;
    private boolean mBleStalled = false;
    private boolean mInBackground = false;
    private boolean mMaxScanEnableReached = false;
    private boolean mRestartBLE = false;
    private String mVersion = "";
    private String mPasscode = "";
    private boolean mAllowToConnect = false;
    private boolean mSecurityErrorShow = false;
    private int mConnectFailedCounter = 0;

    public static synchronized Core getInstance() {
        if (sInstance == null) {
            sInstance = new Core();
        }
        return sInstance;
    }

    public LockConnect getSelectedLockConnect() { return mSelectedLockConnect; }
    public void setSelectedLockConnect(LockConnect lockConnect) { mSelectedLockConnect = lockConnect; }

    /**
     * Selects the entry of the connect list with this device name. Returns false, and leaves the
     * selection as it was, when the list has none.
     */
    public boolean setSelectedLockConnectUsingLockName(String deviceName) {
        // The first entry with the name wins when the list holds duplicates.
        for (LockConnect lockConnect : mLockConnectList) {
            if (lockConnect.getLockDeviceName().equals(deviceName)) {
                mSelectedLockConnect = lockConnect;
                return true;
            }
        }
        return false;
    }

    public ArrayList<LockConnect> getLockConnectList() { return mLockConnectList; }
    public void setLockConnectList(ArrayList<LockConnect> lockConnectList) { mLockConnectList = lockConnectList; }

    public void removeFromLockConnectList(String deviceName) {
        // Removes every entry with this name; the selected entry is not cleared even if it was one
        // of them.
        mLockConnectList.removeIf(lockConnect -> lockConnect.getLockDeviceName().equals(deviceName));
    }

    public int getRssiLevel() { return mRssiLevel; }
    public void setRssiLevel(int rssiLevel) { mRssiLevel = rssiLevel; }
    public String getLockRegistrationId() { return mLockRegistrationId; }
    public void setLockRegistrationId(String id) { mLockRegistrationId = id; }
    public String getLockVerificationId() { return mLockVerificationId; }
    public void setLockVerificationId(String id) { mLockVerificationId = id; }
    public String getHwVersionCheckID() { return mHwVersionCheckID; }
    public void setHwVersionCheckID(String id) { mHwVersionCheckID = id; }

    // The owner id that this app stores its locks and keys with.
    public String getOwnerId() { return DbAdapter.getSetting().getOwnerID(); }

    public int getLockViewStage() { return mLockViewStage; }
    public void setLockViewStage(int lockViewStage) { mLockViewStage = lockViewStage; }
    public boolean isSecurityPassed() { return mSecurityPassed; }
    public void setSecurityPassed(boolean securityPassed) { mSecurityPassed = securityPassed; }
    public int getLockStatus() { return mLockStatus; }
    public void setLockStatus(int lockStatus) { mLockStatus = lockStatus; }
    public boolean isLockRangeBypassed() { return mLockRangeBypassed; }
    public void setLockRangeBypassed(boolean bypassed) { mLockRangeBypassed = bypassed; }
    public boolean isTouchRangeBypassed() { return mTouchRangeBypassed; }
    public void setTouchRangeBypassed(boolean bypassed) { mTouchRangeBypassed = bypassed; }
    public boolean isConnecting() { return mConnecting; }
    public void setConnecting(boolean connecting) { mConnecting = connecting; }
    public boolean isLeScanning() { return mLeScanning; }
    public void setLeScanning(boolean leScanning) { mLeScanning = leScanning; }
    public boolean isBleStalled() { return mBleStalled; }
    public void setBleStalled(boolean bleStalled) { mBleStalled = bleStalled; }
    public boolean isInBackground() { return mInBackground; }
    public void setInBackground(boolean inBackground) { mInBackground = inBackground; }
    public void setMaxScanEnableReached(boolean reached) { mMaxScanEnableReached = reached; }
    public void setRestartBLE(boolean restartBLE) { mRestartBLE = restartBLE; }
    public String getVersion() { return mVersion; }
    public void setVersion(String version) { mVersion = version; }
    public String getPasscode() { return mPasscode; }
    public void setPasscode(String passcode) { mPasscode = passcode; }
    public boolean isAllowToConnect() { return mAllowToConnect; }
    public void setAllowToConnect(boolean allowToConnect) { mAllowToConnect = allowToConnect; }
    public void setSecurityErrorShow(boolean show) { mSecurityErrorShow = show; }
    public int getConnectFailedCounter() { return mConnectFailedCounter; }
}
