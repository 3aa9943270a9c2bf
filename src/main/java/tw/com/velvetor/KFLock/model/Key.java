/*
 * Plain holder for one key record, read and written through getters and setters with no
 * validation. In the tests a key is stored with DbAdapter.insertKey next to its lock, with its
 * start and end times set as offsets from the current clock.
 */
package tw.com.velvetor.KFLock.model;

import java.sql.Timestamp;

// A key to a lock, one row of key_table
public class Key {
    private String name;
    private String lockDeviceName;
    private String masterID;
    /**
     * Slot number on the lock; it is 0 until set, since the field is a primitive int.
     */
    private int assignedSlot;
    private String uuid;
    private String type;
    private String encryptedKey;
    /**
     * Start and end of the key's time window. A test stores a key from another owner whose window
     * closed a second earlier, and then expects a deleteKey task after a minute.
     */
    private Timestamp startTime;
    private Timestamp endTime;
    private String ownerID;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLockDeviceName() { return lockDeviceName; }
    public void setLockDeviceName(String lockDeviceName) { this.lockDeviceName = lockDeviceName; }
    public String getMasterID() { return masterID; }
    public void setMasterID(String masterID) { this.masterID = masterID; }
    public int getAssignedSlot() { return assignedSlot; }
    public void setAssignedSlot(int assignedSlot) { this.assignedSlot = assignedSlot; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEncryptedKey() { return encryptedKey; }
    public void setEncryptedKey(String encryptedKey) { this.encryptedKey = encryptedKey; }
    public Timestamp getStartTime() { return startTime; }
    public void setStartTime(Timestamp startTime) { this.startTime = startTime; }
    public Timestamp getEndTime() { return endTime; }
    public void setEndTime(Timestamp endTime) { this.endTime = endTime; }
    public String getOwnerID() { return ownerID; }
    public void setOwnerID(String ownerID) { this.ownerID = ownerID; }
}
