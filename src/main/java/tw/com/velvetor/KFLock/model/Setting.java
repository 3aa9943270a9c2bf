/*
 * Plain holder for the owner id and the id of the lock last selected, with no checks; the test
 * expects setting_table to hold exactly one row after start.
 */
package tw.com.velvetor.KFLock.model;

// The app's single settings row of setting_table
public class Setting {
    private String ownerID;
    private String lastSelectedLockID;

    public String getOwnerID() { return ownerID; }
    public void setOwnerID(String ownerID) { this.ownerID = ownerID; }
    public String getLastSelectedLockID() { return lastSelectedLockID; }
    public void setLastSelectedLockID(String lastSelectedLockID) { this.lastSelectedLockID = lastSelectedLockID; }
}
