/*
 * Holds one log entry and flattens it into a parcel as four strings followed by the time in epoch
 * milliseconds. The Parcel constructor, called through CREATOR, reads them back in the same order.
 */
package tw.com.velvetor.KFLock.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

// A door log entry, one row of record_table. Parcelable so it can travel in a broadcast.
public class Record implements Parcelable {
    private String detail;
    private String device;
    private String name;
    private String type;
    /**
     * This is java.sql.Timestamp, a Date subclass with its own nanosecond field.
     */
    private Timestamp time;

    public Record() {
    }

    protected Record(Parcel in) {
        detail = in.readString();
        device = in.readString();
        name = in.readString();
        type = in.readString();
        // Rebuilt from milliseconds, so any part of the time finer than a millisecond is lost in
        // transit.
        time = new Timestamp(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(detail);
        dest.writeString(device);
        dest.writeString(name);
        dest.writeString(type);
        // time must be non-null before writing, since getTime is called on it directly.
        dest.writeLong(time.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Timestamp getTime() { return time; }
    public void setTime(Timestamp time) { this.time = time; }
}
