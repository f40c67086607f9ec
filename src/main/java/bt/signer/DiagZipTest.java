/*
 * Runs DiagnosticReporter end to end. It fills in driver, slot and error details, builds the
 * diagnostic ZIP through the private createDiagnosticZip, copies it to a fixed path under /tmp and
 * prints the copy's size, then calls reportProblem.
 */
package bt.signer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DiagZipTest {
    public static void main(String[] args) throws Exception {
        DiagnosticReporter.init();
        DiagnosticReporter.setDriverInfo("Test drivers: OpenSC, SafeNet");
        DiagnosticReporter.setSlotInfo("slotListIndex=0..4 test");
        DiagnosticReporter.setError("E2E zip test", new Exception("E2E test"));

        // getDeclaredMethod finds the method whatever its access, and setAccessible allows a call
        // from outside its class.
        Method m = DiagnosticReporter.class.getDeclaredMethod("createDiagnosticZip", String.class);
        m.setAccessible(true);
        File f = (File) m.invoke(null, "E2E zip test");
        File out = new File("/tmp/E2E-BTSigner-Report.zip");
        Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Saved ZIP: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");

        DiagnosticReporter.reportProblem(null, "E2E DiagnosticReporter test");
        // Keeps main from returning for half a second after reportProblem.
        Thread.sleep(500);
    }
}
