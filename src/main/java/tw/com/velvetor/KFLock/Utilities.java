package tw.com.velvetor.KFLock;

// Byte and hex text conversions for the frames sent to and from the lock.
public class Utilities {

    // "0A1b" gives {0x0A, 0x1B}. The text must have an even length.
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    // Upper case hex text, two digits a byte.
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // The low 8 bits of the value, as a one-byte array.
    public static byte[] intToByte(int value) {
        return new byte[]{(byte) value};
    }
}
