/*
 * Exercises the HTTP validator against a local NacrValidationServer, started once on a free port
 * for the whole class. Each test sets the URL property itself, because
 * noUrlOrRefusedRequestGivesFalse clears it and the test order is not fixed. The property is
 * removed again after all tests.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stub.nacr.NacrValidationServer;

/** Runs against the National Archive stand-in of stubs/nacr, started on this machine. */
class BTPDFA3bNationalArchiveCZValidatorTest {

    private static HttpServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which pointAtStandIn reads back through
        // getAddress.
        server = NacrValidationServer.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
        System.clearProperty(BTPDFA3bNationalArchiveCZValidator.URL_PROPERTY);
    }

    private static void pointAtStandIn() {
        System.setProperty(BTPDFA3bNationalArchiveCZValidator.URL_PROPERTY,
                "http://localhost:" + server.getAddress().getPort() + "/validate");
    }

    @Test
    void convertedFileCompliesAndInputDoesNot() throws Exception {
        pointAtStandIn();
        File input = TestPdfs.sample(dir.resolve("input.pdf").toFile(), PDDeviceRGB.INSTANCE);
        File output = dir.resolve("output_input.pdf").toFile();
        new BTPDFToPDFA3bConverter().convertToPDFA3b(dir, input, output);

        assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(output, "3b"));

        List<String> log = TestLog.cleared();
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(input, "3b"));
        // The log is cleared just before the failing call, so the failed-rule lines come from the
        // unconverted input; at least one rule id starting with "6." is expected.
        assertTrue(log.stream().anyMatch(m -> m.startsWith("[NACR] failed rule: 6.")), log.toString());
    }

    @Test
    void noUrlOrRefusedRequestGivesFalse() throws Exception {
        File input = TestPdfs.sample(dir.resolve("input.pdf").toFile(), PDDeviceRGB.INSTANCE);
        System.clearProperty(BTPDFA3bNationalArchiveCZValidator.URL_PROPERTY);
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(input, "3b"));

        pointAtStandIn();
        // An unknown level is expected to be refused by the server, and the validator turns that
        // refusal into false rather than an exception.
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(input, "no-such-level"));
    }
}
