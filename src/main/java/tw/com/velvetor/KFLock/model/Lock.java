/*
 * Plain holder for one lock record, with no field validated or defaulted beyond Java's zero and
 * null. Its on/off settings are kept as ints rather than booleans; the tests read
 * indoor_unlock_once back from lock_table as the text 1 after the flag was set.
 */
package tw.com.velvetor.KFLock.model;

// A registered lock, one row of lock_table
public class Lock {
    private String name;
    private String deviceName;
    private int autoLockTime;
    private int batteryLevel;
    /**
     * editable, registered, touchEnabled, nearFieldEnabled, indoor and indoorUnlockOnce have
     * boolean counterparts with similar names in LockConnect, while here they stay ints.
     */
    private int editable;
    private String ownerID;
    private int registered;
    private int sensitivity;
    private int touchEnabled;
    /**
     * The ranges are ints, like their enabled flags; LockConnect also carries touchRange and
     * nearfieldRange as ints, and the tests select a lock with a touchRange of 70.
     */
    private int nearFieldEnabled;
    private int touchRange;
    private int nearFieldRange;
    private String version;
    private String uuid;
    private int outSaveZone;
    private int indoor;
    /**
     * The lock's stored position. LocationService compares each GPS fix against LockConnect's copy
     * of these two values, passing them to Location.distanceBetween in degrees.
     */
    private double latitude;
    private double longitude;
    private int indoorUnlockOnce;
    private String passcode;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public int getAutoLockTime() { return autoLockTime; }
    public void setAutoLockTime(int autoLockTime) { this.autoLockTime = autoLockTime; }
    public int getBatteryLevel() { return batteryLevel; }
    public void setBatteryLevel(int batteryLevel) { this.batteryLevel = batteryLevel; }
    public int getEditable() { return editable; }
    public void setEditable(int editable) { this.editable = editable; }
    public String getOwnerID() { return ownerID; }
    public void setOwnerID(String ownerID) { this.ownerID = ownerID; }
    public int getRegistered() { return registered; }
    public void setRegistered(int registered) { this.registered = registered; }
    public int getSensitivity() { return sensitivity; }
    public void setSensitivity(int sensitivity) { this.sensitivity = sensitivity; }
    public int getTouchEnabled() { return touchEnabled; }
    public void setTouchEnabled(int touchEnabled) { this.touchEnabled = touchEnabled; }
    public int getNearFieldEnabled() { return nearFieldEnabled; }
    public void setNearFieldEnabled(int nearFieldEnabled) { this.nearFieldEnabled = nearFieldEnabled; }
    public int getTouchRange() { return touchRange; }
    public void setTouchRange(int touchRange) { this.touchRange = touchRange; }
    public int getNearFieldRange() { return nearFieldRange; }
    public void setNearFieldRange(int nearFieldRange) { this.nearFieldRange = nearFieldRange; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public int getOutSaveZone() { return outSaveZone; }
    public void setOutSaveZone(int outSaveZone) { this.outSaveZone = outSaveZone; }
    public int getIndoor() { return indoor; }
    public void setIndoor(int indoor) { this.indoor = indoor; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public int getIndoorUnlockOnce() { return indoorUnlockOnce; }
    public void setIndoorUnlockOnce(int indoorUnlockOnce) { this.indoorUnlockOnce = indoorUnlockOnce; }
    public String getPasscode() { return passcode; }
    public void setPasscode(String passcode) { this.passcode = passcode; }
}
