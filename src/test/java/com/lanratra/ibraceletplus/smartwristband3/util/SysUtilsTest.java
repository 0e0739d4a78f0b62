/*
 * Checks two SysUtils helpers used on the band's version string: hexStr2Str turns a hex string
 * into text, and compareVer compares firmware versions by their number.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The band's version string: hex decoding and firmware comparison. */
public class SysUtilsTest {

    @Test
    public void hexVersionDecodesToModelAndFirmware() {
        String version = SysUtils.hexStr2Str("31323334453038415630393000");
        assertEquals("1234E08AV090", version);
        // Characters 4 to 7 of the decoded string are the part the test treats as the model.
        assertEquals("E08A", version.substring(4, 8));
        // Malformed hex and null both give an empty string rather than throwing.
        assertEquals("", SysUtils.hexStr2Str("4G"));
        assertEquals("", SysUtils.hexStr2Str(null));
    }

    @Test
    public void firmwareIsComparedByNumber() {
        // compareVer is true when the first version's number is equal to or above the second's,
        // and false when it is below.
        assertTrue(SysUtils.compareVer("V090", "V090"));
        assertTrue(SysUtils.compareVer("V100", "V090"));
        assertFalse(SysUtils.compareVer("V089", "V090"));
    }
}
