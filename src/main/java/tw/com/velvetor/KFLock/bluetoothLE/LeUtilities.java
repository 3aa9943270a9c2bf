package tw.com.velvetor.KFLock.bluetoothLE;

import java.nio.charset.StandardCharsets;

// Reads the fields of a BLE advertisement.
public class LeUtilities {

    public static class BleAdvertisedData {
        private final String mName;

        public BleAdvertisedData(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The record is a run of AD structures: length, type, then length - 1 bytes of data. The name
     * is taken from a shortened (0x08) or complete (0x09) local name; a length of 0 ends the run.
     */
    public static BleAdvertisedData parseAdertisedData(byte[] scanRecord) {
        String name = null;
        int i = 0;
        while (scanRecord != null && i < scanRecord.length - 1) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x08 || type == 0x09) {
                name = new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            }
            i += length + 1;
        }
        return new BleAdvertisedData(name);
    }
}
