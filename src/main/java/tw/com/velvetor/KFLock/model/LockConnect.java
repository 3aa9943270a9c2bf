/*
 * Combines a lock's settings and the key used to open it with runtime state such as status,
 * battery, range and touch flags, and moves all of it between components as a Parcelable. The
 * Parcel constructor and writeToParcel walk the same 26 fields in the same order. A field added,
 * removed or reordered must change in both methods together, or every later value is read from the
 * wrong bytes. Getters and setters do no checks, and the runtime flags are changed in place; for
 * example, LocationService writes outOfRange on the selected instance.
 */
package tw.com.velvetor.KFLock.model;

import android.os.Parcel;
import android.os.Parcelable;

// A lock the app may connect to, with the first key it holds for it. Built from the database by
// LockService and sent to the screens as a parcel.
public class LockConnect implements Parcelable {
    private String lockName;
    private String lockDeviceName;
    private String lockOwnerID;
    private int lockAutoLockTime;
    private boolean lockEditable;
    private boolean lockRegistered;
    private boolean lockNearfieldEnabled;
    private int touchRange;
    /**
     * lockInDatabase has no getter here, so it is only set and carried through the parcel.
     */
    private boolean lockInDatabase;
    private int lockStatus;
    private int battery;
    private boolean lockTouchEnabled;
    private int nearfieldRange;
    /**
     * Whether indoor mode is on; the tests expect location updates to be requested at start only
     * when the selected lock has this set.
     */
    private boolean lockIndoorEnabled;
    private double latitude;
    private double longitude;
    private boolean notificationShown;
    private boolean indoor;
    /**
     * Set by LocationService on each fix: true when the phone is more than 100 m from latitude and
     * longitude.
     */
    private boolean outOfRange;
    private boolean lockUnlockIndoorOnce;
    /**
     * The key fields sit in the same object as the lock fields, so one LockConnect carries exactly
     * one key.
     */
    private String keyEncryptedKey;
    private int keyAssignedSlot;
    private String keyType;
    private String keyMasterID;
    private String keyUUID;
    private boolean touchTriggered;

    /**
     * Used to build an instance field by field: every boolean starts false, ints and doubles 0,
     * and strings null until set.
     */
    public LockConnect() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a string, int, byte or double out of place
     * shifts every value after it.
     */
    protected LockConnect(Parcel in) {
        lockName = in.readString();
        lockDeviceName = in.readString();
        lockOwnerID = in.readString();
        lockAutoLockTime = in.readInt();
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
        lockEditable = in.readByte() != 0;
        lockRegistered = in.readByte() != 0;
        lockNearfieldEnabled = in.readByte() != 0;
        touchRange = in.readInt();
        lockInDatabase = in.readByte() != 0;
        lockStatus = in.readInt();
        battery = in.readInt();
        lockTouchEnabled = in.readByte() != 0;
        nearfieldRange = in.readInt();
        lockIndoorEnabled = in.readByte() != 0;
        // The coordinates travel as doubles, so the position keeps full precision for
        // LocationService's distance check.
        latitude = in.readDouble();
        longitude = in.readDouble();
        notificationShown = in.readByte() != 0;
        indoor = in.readByte() != 0;
        outOfRange = in.readByte() != 0;
        lockUnlockIndoorOnce = in.readByte() != 0;
        keyEncryptedKey = in.readString();
        keyAssignedSlot = in.readInt();
        keyType = in.readString();
        keyMasterID = in.readString();
        keyUUID = in.readString();
        touchTriggered = in.readByte() != 0;
    }

    /**
     * flags is ignored, so the same bytes are written in every context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString returns it, so unset names and key fields
        // round-trip as null.
        dest.writeString(lockName);
        dest.writeString(lockDeviceName);
        dest.writeString(lockOwnerID);
        dest.writeInt(lockAutoLockTime);
        dest.writeByte((byte) (lockEditable ? 1 : 0));
        dest.writeByte((byte) (lockRegistered ? 1 : 0));
        dest.writeByte((byte) (lockNearfieldEnabled ? 1 : 0));
        dest.writeInt(touchRange);
        dest.writeByte((byte) (lockInDatabase ? 1 : 0));
        dest.writeInt(lockStatus);
        dest.writeInt(battery);
        dest.writeByte((byte) (lockTouchEnabled ? 1 : 0));
        dest.writeInt(nearfieldRange);
        dest.writeByte((byte) (lockIndoorEnabled ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (notificationShown ? 1 : 0));
        dest.writeByte((byte) (indoor ? 1 : 0));
        dest.writeByte((byte) (outOfRange ? 1 : 0));
        dest.writeByte((byte) (lockUnlockIndoorOnce ? 1 : 0));
        dest.writeString(keyEncryptedKey);
        dest.writeInt(keyAssignedSlot);
        dest.writeString(keyType);
        dest.writeString(keyMasterID);
        dest.writeString(keyUUID);
        dest.writeByte((byte) (touchTriggered ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The Parcelable contract requires this field; Android finds it by the name CREATOR to rebuild
     * instances and arrays from a parcel.
     */
    public static final Creator<LockConnect> CREATOR = new Creator<LockConnect>() {
        @Override
        public LockConnect createFromParcel(Parcel in) {
            return new LockConnect(in);
        }

        @Override
        public LockConnect[] newArray(int size) {
            return new LockConnect[size];
        }
    };

    public void setLockName(String lockName) { this.lockName = lockName; }
    /**
     * The device name is what LocationService writes to the log with each distance.
     */
    public String getLockDeviceName() { return lockDeviceName; }
    public void setLockDeviceName(String lockDeviceName) { this.lockDeviceName = lockDeviceName; }
    public void setLockOwnerID(String lockOwnerID) { this.lockOwnerID = lockOwnerID; }
    public void setLockAutoLockTime(int lockAutoLockTime) { this.lockAutoLockTime = lockAutoLockTime; }
    public void setLockEditable(boolean lockEditable) { this.lockEditable = lockEditable; }
    public void setLockRegistered(boolean lockRegistered) { this.lockRegistered = lockRegistered; }
    public void setLockNearfieldEnabled(boolean lockNearfieldEnabled) { this.lockNearfieldEnabled = lockNearfieldEnabled; }
    public int getTouchRange() { return touchRange; }
    public void setTouchRange(int touchRange) { this.touchRange = touchRange; }
    public void setLockInDatabase(boolean lockInDatabase) { this.lockInDatabase = lockInDatabase; }
    public int getLockStatus() { return lockStatus; }
    public void setLockStatus(int lockStatus) { this.lockStatus = lockStatus; }
    public void setBattery(int battery) { this.battery = battery; }
    public boolean isLockTouchEnabled() { return lockTouchEnabled; }
    public void setLockTouchEnabled(boolean lockTouchEnabled) { this.lockTouchEnabled = lockTouchEnabled; }
    public void setNearfieldRange(int nearfieldRange) { this.nearfieldRange = nearfieldRange; }
    public boolean isLockIndoorEnabled() { return lockIndoorEnabled; }
    public void setLockIndoorEnabled(boolean lockIndoorEnabled) { this.lockIndoorEnabled = lockIndoorEnabled; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setNotificationShown(boolean notificationShown) { this.notificationShown = notificationShown; }
    public void setIndoor(boolean indoor) { this.indoor = indoor; }
    public boolean isOutOfRange() { return outOfRange; }
    public void setOutOfRange(boolean outOfRange) { this.outOfRange = outOfRange; }
    public boolean isLockUnlockIndoorOnce() { return lockUnlockIndoorOnce; }
    public void setLockUnlockIndoorOnce(boolean lockUnlockIndoorOnce) { this.lockUnlockIndoorOnce = lockUnlockIndoorOnce; }
    public String getKeyEncryptedKey() { return keyEncryptedKey; }
    public void setKeyEncryptedKey(String keyEncryptedKey) { this.keyEncryptedKey = keyEncryptedKey; }
    public int getKeyAssignedSlot() { return keyAssignedSlot; }
    public void setKeyAssignedSlot(int keyAssignedSlot) { this.keyAssignedSlot = keyAssignedSlot; }
    public String getKeyType() { return keyType; }
    public void setKeyType(String keyType) { this.keyType = keyType; }
    public void setKeyMasterID(String keyMasterID) { this.keyMasterID = keyMasterID; }
    public String getKeyUUID() { return keyUUID; }
    public void setKeyUUID(String keyUUID) { this.keyUUID = keyUUID; }
    public boolean isTouchTriggered() { return touchTriggered; }
    public void setTouchTriggered(boolean touchTriggered) { this.touchTriggered = touchTriggered; }
}
