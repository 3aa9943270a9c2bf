/*
 * Checks hex text and byte conversions and the reading of a device name from raw advertising data.
 */
package tw.com.velvetor.KFLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import tw.com.velvetor.KFLock.bluetoothLE.LeUtilities;

public class UtilitiesTest {

    /**
     * Parsing accepts lower-case hex and output is upper case; intToByte keeps the low 8 bits, so
     * 300 - 256 = 44.
     */
    @Test
    public void hexTextAndBytesConvertBothWays() {
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x00}, Utilities.hexStringToByteArray("0aFF00"));
        assertEquals("0AFF00", Utilities.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF, 0x00}));
        assertArrayEquals(new byte[]{44}, Utilities.intToByte(300));
    }

    /**
     * Each structure starts with a length byte that counts its type byte and data; 0x09 marks a
     * complete name and 0x08 a shortened one. Here length 3 covers only K and F, before the zero
     * padding.
     */
    @Test
    public void advertisedNameIsReadFromShortOrCompleteNameOnly() {
        byte[] complete = {2, 0x01, 0x06, 4, 0x09, 'K', 'F', 'L'};
        assertEquals("KFL", LeUtilities.parseAdertisedData(complete).getName());
        assertEquals("KF", LeUtilities.parseAdertisedData(new byte[]{3, 0x08, 'K', 'F', 0, 0}).getName());
        assertNull(LeUtilities.parseAdertisedData(new byte[]{2, 0x01, 0x06}).getName());
        // A structure that claims more bytes than the record holds is not read.
        assertNull(LeUtilities.parseAdertisedData(new byte[]{9, 0x09, 'K', 'F'}).getName());
    }
}
