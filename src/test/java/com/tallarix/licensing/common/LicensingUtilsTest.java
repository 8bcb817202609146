/*
 * Checks the static helpers in LicensingUtils and the HostNameFilter document filter. The hardware
 * ID must validate on this machine, while a fixed foreign ID must not. Request codes are
 * repeatable for the same feature and hardware ID, differ between features, and are null without a
 * hardware ID. The hostname, port and product key validators are probed at their edges. The filter
 * is driven through a Swing PlainDocument, so both inserted and replacing text lose the characters
 * a hostname may not hold.
 */
package com.tallarix.licensing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.licensing.model.ProductKey;

import java.util.Arrays;

import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

/** The hardware ID and request code, and the product key and server configuration formats. */
class LicensingUtilsTest {

    @Test
    void theHardwareIDIsThisMachinesAndRequestCodesFollowTheFeature() throws Exception {
        HardwareID hardwareID = LicensingUtils.getHardwareID();

        assertNotNull(hardwareID);
        assertTrue(LicensingUtils.isHardwareIDValid(hardwareID));
        assertFalse(LicensingUtils.isHardwareIDValid(new HardwareID("0A1B2C3D4E5F")));
        // The same inputs twice give the same code, while a feature ID one higher gives a
        // different code.
        String code = LicensingUtils.generateRequestCode(0x100020003L, hardwareID).getRequestCode();
        assertEquals(code, LicensingUtils.generateRequestCode(0x100020003L, hardwareID).getRequestCode());
        assertNotEquals(code, LicensingUtils.generateRequestCode(0x100020004L, hardwareID).getRequestCode());
        assertNull(LicensingUtils.generateRequestCode(0x100020003L, null));
    }

    @Test
    void hostnamePortAndProductKeyFormats() {
        char[] longName = new char[256];
        Arrays.fill(longName, 'a');
        // An empty name passes and surrounding spaces are tolerated. A scheme, an underscore, a
        // 256-character name or null all fail.
        assertTrue(LicensingUtils.validateHostname(""));
        assertTrue(LicensingUtils.validateHostname(" licensing-01.example "));
        assertFalse(LicensingUtils.validateHostname("http://licensing.example"));
        assertFalse(LicensingUtils.validateHostname("licensing_01"));
        assertFalse(LicensingUtils.validateHostname(new String(longName)));
        assertFalse(LicensingUtils.validateHostname(null));

        // Valid ports run from 1 to 65535 inclusive, and each edge is tested from both sides.
        assertFalse(LicensingUtils.validatePort(0));
        assertTrue(LicensingUtils.validatePort(1));
        assertTrue(LicensingUtils.validatePort(65535));
        assertFalse(LicensingUtils.validatePort(65536));

        // Five-five-five groups pass even in lower case. A 4-6-5 grouping, a leading space, null
        // key text or a null key all fail.
        assertTrue(LicensingUtils.validateProductKey(new ProductKey("ABCDE-12345-fghij")));
        assertFalse(LicensingUtils.validateProductKey(new ProductKey("ABCD-123456-FGHIJ")));
        assertFalse(LicensingUtils.validateProductKey(new ProductKey(" ABCDE-12345-FGHIJ")));
        assertFalse(LicensingUtils.validateProductKey(new ProductKey(null)));
        assertFalse(LicensingUtils.validateProductKey(null));
    }

    @Test
    void hostNameFilterKeepsOnlyHostnameCharacters() throws Exception {
        PlainDocument document = new PlainDocument();
        document.setDocumentFilter(new HostNameFilter());

        document.insertString(0, "https://licensing server_01.example", null);
        // The scheme, the space and the underscore are dropped and the rest is inserted, giving
        // "licensingserver01.example".
        assertEquals("licensingserver01.example", document.getText(0, document.getLength()));

        document.replace(0, 9, "http://backup", null);
        assertEquals("backupserver01.example", document.getText(0, document.getLength()));
    }
}
