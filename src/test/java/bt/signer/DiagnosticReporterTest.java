/*
 * Tests the diagnostic ZIP that DiagnosticReporter builds. It holds a report.txt with the problem
 * text, driver and slot info and the recorded error with its stack trace, the current Debug log
 * file, and the rotated log only when that file exists. The reporter's state is static, so init
 * must wipe whatever earlier calls or tests set.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class DiagnosticReporterTest {

    /** Entry name -> text of every entry of the report ZIP. */
    private static Map<String, String> zip(String problem) throws IOException {
        // Writes a known line first so the log entry in the ZIP has text to look for.
        Debug.info("log line for the report");
        Map<String, String> entries = new HashMap<>();
        // The result of createDiagnosticZip is opened directly by ZipFile, and each entry is
        // decoded as UTF-8 and keyed by its entry name.
        try (ZipFile zip = new ZipFile(DiagnosticReporter.createDiagnosticZip(problem))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void zipHoldsReportAndLog() throws Exception {
        DiagnosticReporter.init();
        DiagnosticReporter.setDriverInfo("OpenSC 0.25");
        DiagnosticReporter.setSlotInfo("slot 2: SoftHSM");
        DiagnosticReporter.setError("podpis", new IllegalStateException("token odpojen"));

        Map<String, String> entries = zip("nejde podepsat");

        String report = entries.get("report.txt");
        assertTrue(report.contains("nejde podepsat"));
        assertTrue(report.contains("OpenSC 0.25"));
        assertTrue(report.contains("slot 2: SoftHSM"));
        assertTrue(report.contains("java.lang.IllegalStateException: token odpojen"));
        // The exception is created in this method, so finding this frame shows the whole stack
        // trace is written, not just the message.
        assertTrue(report.contains("at bt.signer.DiagnosticReporterTest.zipHoldsReportAndLog"));
        // The log is stored under its bare file name, not under its full path.
        assertTrue(entries.get(new File(Debug.logFilePath).getName()).contains("log line for the report"));
    }

    @Test
    void initDropsEarlierReport() throws Exception {
        DiagnosticReporter.setDriverInfo("old driver");
        DiagnosticReporter.setError("old context", new Exception("old error"));
        // init runs after the old values are set, so it has to clear them rather than only set
        // defaults.
        DiagnosticReporter.init();

        String report = zip("new problem").get("report.txt");

        assertFalse(report.contains("old driver"));
        assertFalse(report.contains("old error"));
    }

    @Test
    void rotatedLogOnlyWhenItExists() throws Exception {
        File rotated = new File(Debug.logFilePath + Debug.ROTATED_SUFFIX);
        // The rotated entry must be absent until the file exists, and afterwards it must carry the
        // file's text. The finally block deletes the file so later runs start without it.
        assertFalse(zip("no rotated log").containsKey(rotated.getName()));
        Files.writeString(rotated.toPath(), "previous run");
        try {
            assertTrue(zip("rotated log").get(rotated.getName()).contains("previous run"));
        } finally {
            Files.delete(rotated.toPath());
        }
    }
}
