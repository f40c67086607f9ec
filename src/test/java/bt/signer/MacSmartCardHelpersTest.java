/*
 * Exercises the macOS smart-card helpers on canned text shaped like the system's SmartCards
 * report, so the results don't depend on the host's readers. MacCcidBugDetector and
 * MacMiddlewareAdvisor get version strings, preference answers and reader listings passed in
 * directly. CcidFixFlow is called with a null first argument and must still log a line.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MacSmartCardHelpersTest {

    /**
     * One reader is attached and only the built-in ifdreader driver is listed; the detector cases
     * below vary the other inputs against this listing.
     */
    private static final String READER = "SmartCards:\n\n    Readers:\n\n      #01: Generic USB Reader\n\n"
            + "    Reader Drivers:\n\n      #01: com.apple.ifdreader:2.0\n";

    @Test
    void flowIsNotNeededOutsideMacos() {
        List<String> log = new ArrayList<>();
        assertEquals(CcidFixFlow.Result.NOT_NEEDED, CcidFixFlow.runIfNeeded(null, log::add));
        assertFalse(log.isEmpty());
    }

    @Test
    void ccidBugDetectionRules() {
        // Only this case is affected: version 14 with the preference reported as not set and a
        // reader present. The trailing newline in the version is tolerated. A value of 1, version
        // 13 (even with a null answer) or a listing with no readers each rules it out.
        assertTrue(MacCcidBugDetector.isAffected("14.5\n", "The domain/default pair does not exist", READER));
        assertFalse(MacCcidBugDetector.isAffected("15.1", "1\n", READER), "classic driver already on");
        assertFalse(MacCcidBugDetector.isAffected("13.6.1", null, READER), "macOS 13");
        assertFalse(MacCcidBugDetector.isAffected("14.5", "0",
                "SmartCards:\n    Readers:\n\n    Reader Drivers:\n      #01: com.apple.ifdreader\n"), "no reader");
    }

    @Test
    void advisorDetectionRules() {
        // os.name is saved and forced to a Mac value so detect applies its rules on any host. The
        // simulate property is cleared so it can't steer the result, and finally restores os.name.
        String osName = System.getProperty("os.name");
        System.clearProperty(MacMiddlewareAdvisor.SIMULATE_PROP);
        System.setProperty("os.name", "Mac OS X");
        try {
            String tokenMe = "Readers:\n  #01: Bit4id TokenME EVO\nReader Drivers:\n  #01: ifdreader\n";
            assertEquals("Bit4id TokenME EVO", MacMiddlewareAdvisor.detect(tokenMe).displayName);
            // When the listing also shows the matching token driver under SmartCard Drivers, there
            // is nothing to advise and detect returns null.
            assertNull(MacMiddlewareAdvisor.detect(tokenMe + "SmartCard Drivers:\n  #01: com.bit4id.bit4ctktoken\n"));
            // This reader is matched by the ATR in its line, not by its name.
            String eObcanka = "Readers:\n  #01: Reader (ATR:<3b 7e 94 00 00 80 25 d2 03 10 01 00 56>)\n";
            assertEquals("eObčanka", MacMiddlewareAdvisor.detect(eObcanka).displayName);
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
