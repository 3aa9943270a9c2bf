/*
 * Plain holder for one queued task: the lock it targets, the key's slot and ids, a message and an
 * event name, with no validation.
 */
package tw.com.velvetor.KFLock.model;

// Work queued for a lock (for example deleteKey), one row of task_table
public class Task {
    private String lockID;
    private int assignedSlot;
    private String keyEncryptedID;
    private String keyID;
    private String message;
    /**
     * The event names the action; a test expects one row with event deleteKey after an expired key
     * from another owner is stored and a minute passes.
     */
    private String event;

    public String getLockID() { return lockID; }
    public void setLockID(String lockID) { this.lockID = lockID; }
    public int getAssignedSlot() { return assignedSlot; }
    public void setAssignedSlot(int assignedSlot) { this.assignedSlot = assignedSlot; }
    public String getKeyEncryptedID() { return keyEncryptedID; }
    public void setKeyEncryptedID(String keyEncryptedID) { this.keyEncryptedID = keyEncryptedID; }
    public String getKeyID() { return keyID; }
    public void setKeyID(String keyID) { this.keyID = keyID; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }
}
