/*
 * Checks that Debug masks distinguished-name values, e-mail addresses and 40-digit hex digests
 * before a message reaches its handlers and its log file, and that its level filter drops plain
 * details while a failure message still passes. TestLog collects what gets through, and each test
 * clears it first.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DebugTest {

    @Test
    void messagesAreRedactedAndWrittenToTheLogFile() throws Exception {
        List<String> log = TestLog.cleared();

        Debug.info("Signing as CN=Jan Novak,O=Firma for jan.novak@example.cz, digest "
                + "a94a8fe5ccb19ba61c4c0873d391e987982fbbd3");

        assertEquals(List.of("Signing as CN=[REDACTED],O=Firma for [REDACTED EMAIL], digest [REDACTED HASH]"), log);
        assertTrue(Files.readString(Path.of(Debug.logFilePath)).contains("CN=[REDACTED],O=Firma"));
    }

    @Test
    void levelFilterKeepsDetailsOutButLetsFailuresThrough() {
        List<String> log = TestLog.cleared();
        try {
            Debug.println("plain detail");
            Debug.println("upload failed");
            Debug.setLogLevel(Debug.LogLevel.CRITICAL);
            Debug.warn("token slow");
            Debug.setLogLevel(Debug.LogLevel.DEBUG);
            Debug.println("detail at debug level");
        } finally {
            // Puts the level back to MEDIUM even when an assertion throws, because Debug's level
            // is static and the next test's first call assumes MEDIUM.
            Debug.setLogLevel(Debug.LogLevel.MEDIUM);
        }
        // At MEDIUM "plain detail" is dropped but "upload failed" passes, the warning is dropped
        // at CRITICAL, and at DEBUG a detail passes again.
        assertEquals(List.of("upload failed", "detail at debug level"), log);
    }
}
