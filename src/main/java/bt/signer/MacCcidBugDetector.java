/*
 * Decides from macOS command-line tools whether the smart card setup needs the classic CCID
 * driver, and provides a small process runner used by other classes. isAffected() gathers three
 * raw outputs: the OS version, the useIFDCCID setting and the system_profiler smart card report.
 * It passes them to the pure isAffected overload, which works on strings alone. A failed tool
 * yields null, and a null version or profiler output means "not affected".
 */
package bt.signer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Detekce "CCID bugu": od macOS 14 Appleovsky vlastni CCID ovladac s nekterymi cteckami nefunguje;
 * pomuze zapnout klasicky ovladac ({@code useIFDCCID} v {@value #SMARTCARD_DOMAIN}).
 */
public final class MacCcidBugDetector {

    /** Domena nastaveni, ve ktere {@code useIFDCCID} zapina klasicky CCID ovladac. */
    static final String SMARTCARD_DOMAIN = "/Library/Preferences/com.apple.security.smartcard";
    static final String USE_IFD_CCID = "useIFDCCID";

    /** Od teto hlavni verze macOS se chyba projevuje. */
    private static final int FIRST_AFFECTED_MAJOR = 14;
    private static final long TOOL_TIMEOUT_SECONDS = 10;

    private MacCcidBugDetector() {}

    public static boolean isMacos() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** Zjisti stav systemu nastroji macOS; selhani nastroje znamena "neni postizeno". */
    static boolean isAffected() {
        return isAffected(run(TOOL_TIMEOUT_SECONDS, "sw_vers", "-productVersion"),
                readClassicDriverSetting(),
                run(TOOL_TIMEOUT_SECONDS, "system_profiler", "SPSmartCardsDataType"));
    }

    /** Vystup {@code defaults read} pro {@code useIFDCCID}, nebo null. */
    static String readClassicDriverSetting() {
        return run(TOOL_TIMEOUT_SECONDS, "defaults", "read", SMARTCARD_DOMAIN, USE_IFD_CCID);
    }

    /**
     * Ciste rozhodnuti nad zachycenymi vystupy: macOS 14 nebo novejsi, klasicky ovladac neni
     * zapnuty a {@code system_profiler} uvadi ctecku v sekci Readers.
     */
    static boolean isAffected(String productVersion, String defaultsOutput, String systemProfilerOutput) {
        // defaultsOutput is not checked here: it may be null or an error text, because run keeps
        // stderr and ignores the exit code, and isClassicDriverOn treats both as off.
        if (productVersion == null || systemProfilerOutput == null) {
            return false;
        }
        int major;
        try {
            // Takes the major number: "14.2.1" gives 14 and "13.6" gives 13; non-numeric text,
            // including an empty output, throws and returns false.
            major = Integer.parseInt(productVersion.trim().split("\\.")[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        return major >= FIRST_AFFECTED_MAJOR
                && !isClassicDriverOn(defaultsOutput)
                && listsReader(systemProfilerOutput);
    }

    /** {@code defaults read} vypise pro zapnutou bool hodnotu "1". */
    static boolean isClassicDriverOn(String defaultsOutput) {
        if (defaultsOutput == null) {
            return false;
        }
        String v = defaultsOutput.trim().toLowerCase();
        return v.equals("1") || v.equals("true") || v.equals("yes");
    }

    /** Sekce "Readers:" (po "Reader Drivers:") obsahuje pod nadpisem aspon jeden radek. */
    private static boolean listsReader(String systemProfilerOutput) {
        String section = MacMiddlewareAdvisor.readersSection(systemProfilerOutput.toLowerCase());
        // Expects the returned section to begin with the heading "readers:"; any non-blank text
        // after that heading counts as a listed reader.
        return section != null && !section.substring("readers:".length()).trim().isEmpty();
    }

    /**
     * Spusti nastroj a vrati jeho vystup (stdout i stderr), nebo null pri chybe ci po vyprseni
     * casu.
     */
    static String run(long timeoutSeconds, String... command) {
        File out = null;
        try {
            out = File.createTempFile("btsigner-tool", ".txt");
            // Output goes to a temp file rather than a pipe, so a tool that prints a lot cannot
            // stall on a full pipe buffer while waitFor is waiting.
            Process proc = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
            if (!proc.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // On timeout the process is killed and null is returned; the exit code is never
                // checked, so a tool that fails quickly still returns its error text, and the temp
                // file is deleted on every path.
                proc.destroyForcibly();
                Debug.error("[MACOS] " + command[0] + " timed out");
                return null;
            }
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Debug.error("[MACOS] " + command[0] + " failed: " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                out.delete();
            }
        }
    }
}
