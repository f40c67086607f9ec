package bt.signer;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * macOS-only helper that offers to install a vendor driver (CTK plugin /
 * middleware dylib) when a known PKCS#11 token is physically
 * connected but its vendor plugin is missing.
 *
 * <p>The offered user action is &quot;install the driver from
 * the vendor&#39;s website&quot;.</p>
 *
 * <p>Detection logic: the token must be present in the
 * {@code Readers:} section of {@code system_profiler}, its expected
 * vendor CTK plugin marker must not appear in the
 * {@code Smartcard drivers:} section, and its vendor middleware file
 * must not exist on disk.</p>
 */
public final class MacMiddlewareAdvisor {

    /**
     * Test/dev override for the detector. When set to a recognised
     * vendor keyword, {@link #detect(String)} skips the real detection
     * and forces the dialog for that vendor.
     *
     * <p><b>Recognised values</b> (case-insensitive):</p>
     * <ul>
     *   <li>{@code "tokenme"} &mdash; Bit4id TokenME EVO.</li>
     *   <li>{@code "eobcanka"} &mdash; eOb&#269;anka.</li>
     * </ul>
     *
     * <p>If empty or unrecognised &rarr; normal detection runs.</p>
     */
    public static final String SIMULATE_PROP = "btsigner.simulateMissingMiddleware";

    /** One known token family with its advisor parameters. */
    static final class KnownToken {
        /** Marker in the readers section of {@code system_profiler} (reader name, or ATR prefix starting with "3b"). */
        final String readerMarker;
        /** Substring of the smart card driver entry we expect once the vendor middleware is installed. */
        final String ctkPluginMarker;
        /** Path to the vendor middleware file on disk. */
        final String middlewareDylib;
        /** Vendor download URL &mdash; opened via {@code Desktop.browse} when the user clicks the CTA. */
        final String downloadUrl;
        /** User-facing display name (used in the dialog and log). */
        final String displayName;

        KnownToken(String displayName, String readerMarker, String ctkPluginMarker,
                   String middlewareDylib, String downloadUrl) {
            this.displayName     = displayName;
            this.readerMarker    = readerMarker;
            this.ctkPluginMarker = ctkPluginMarker;
            this.middlewareDylib = middlewareDylib;
            this.downloadUrl     = downloadUrl;
        }
    }

    /** Known tokens we can advise about. */
    static final KnownToken[] TOKENS = {
        // Bit4id TokenME EVO, matched by reader name.
        new KnownToken("Bit4id TokenME EVO",
                "tokenme evo",
                "bit4ctktoken",
                "/Library/bit4id/pkcs11/libbit4ipki.dylib",
                "https://www.dignita.cz/token-tokenme-bit4id-pro-elektronicky-podpis/"),
        // eObčanka, matched by ATR prefix.
        new KnownToken("eObčanka",
                "3b7e9400008025d203",
                "czetoken",
                "/usr/local/lib/eOPCZE/libeopproxyp11.dylib",
                "https://info.identita.gov.cz/download/"),
        // SafeNet eToken 5110, matched by reader name.
        new KnownToken("SafeNet eToken 5110",
                "safenet etoken",
                "safenet",
                "/usr/local/lib/libeTPkcs11.dylib",
                "https://www.postsignum.cz/etoken_5110_cc.html"),
        // ProID (MONET+), matched by ATR prefix.
        new KnownToken("ProID (MONET+)",
                "3b7f9400008025a0",
                "proid",
                "/usr/local/lib/ProIDPlus",
                "https://proid.cz/ke-stazeni/"),
    };

    /** Session guard: only offer the dialog once per app run. */
    private static volatile boolean alreadyOfferedThisSession = false;

    private MacMiddlewareAdvisor() {}

    /** Test support &mdash; resets the per-session dialog guard. */
    public static void resetSessionGuard() {
        alreadyOfferedThisSession = false;
    }

    /**
     * Runs detection now and shows the advisor dialog if a known token
     * is physically connected but its vendor middleware is missing.
     *
     * <p>Behaviour:</p>
     * <ul>
     *   <li>No-op on non-macOS (unless simulated).</li>
     *   <li>Once-per-session guard so the dialog doesn&#39;t pop up
     *       every time the user runs a signature in the same session.</li>
     *   <li>Detects via {@code system_profiler SPSmartCardsDataType}.</li>
     *   <li>Returns {@code true} if the dialog was actually shown,
     *       {@code false} otherwise.</li>
     * </ul>
     */
    public static boolean runIfNeeded(Component parent) {
        // Once a dialog has been offered, later calls skip both detection and the system_profiler
        // subprocess.
        if (alreadyOfferedThisSession) { return false; }
        // Runs on the caller's thread, so it can block for up to the 8-second subprocess timeout
        // plus the time the dialog stays open.
        KnownToken match = detect(captureSystemProfiler());
        if (match == null) { return false; }
        // Set before the dialog is shown, so a cancelled dialog still counts as offered. The guard
        // is set only when a match is found, so detection reruns on every call until then.
        alreadyOfferedThisSession = true;
        Debug.info("[MW-ADVISOR] " + match.displayName
                + " plugged in but vendor CTK plugin missing — advising driver install");
        showDialog(parent, match);
        // True means a token matched and the dialog was attempted; a failure inside showDialog is
        // only logged and still returns true.
        return true;
    }

    /**
     * Pure detection logic, factored out so unit tests can drive it
     * with synthetic {@code system_profiler} snapshots.
     *
     * @param systemProfilerOutput stdout of
     *        {@code system_profiler SPSmartCardsDataType}, or {@code null}
     *        / empty if the caller couldn&#39;t capture it.
     * @return the {@link KnownToken} that needs advising, or
     *         {@code null} if everything is fine / no token plugged.
     */
    static KnownToken detect(String systemProfilerOutput) {
        // Dev override: force the dialog for a vendor. Checked before
        // the macOS gate, so it works on any platform.
        String sim = System.getProperty(SIMULATE_PROP, "").toLowerCase();
        // The override returns by array index, so the first two TOKENS entries must stay in this
        // order.
        if ("tokenme".equals(sim))  { return TOKENS[0]; }
        if ("eobcanka".equals(sim)) { return TOKENS[1]; }

        // The simulation checks above run before this gate and before the null check, so a forced
        // vendor is returned even with no profiler output.
        if (!MacCcidBugDetector.isMacos()) { return null; }
        if (systemProfilerOutput == null || systemProfilerOutput.isEmpty()) { return null; }

        // Matching is done on lower-cased text, so every marker in TOKENS must be written in lower
        // case or it can never match.
        String lc = systemProfilerOutput.toLowerCase();

        // Split the output into the readers section and the
        // smart card drivers section.
        String readersSection = readersSection(lc);
        // Without a readers heading nothing can be present, so there is nothing to advise.
        if (readersSection == null) { return null; }
        int ctkStart = lc.indexOf("smartcard drivers:");
        // Everything from the smartcard drivers heading to the end of the output counts as the
        // plugin list; an absent heading leaves it empty, so only the dylib check can mark a token
        // installed.
        String ctkSection = (ctkStart >= 0) ? lc.substring(ctkStart) : "";

        // ATRs may be printed with spaces between bytes; strip them so
        // a normalised ATR marker (e.g. "3b7e9400008025d203") still hits.
        String readersNoSpaces = readersSection.replace(" ", "");

        for (KnownToken t : TOKENS) {
            boolean present;
            // The "3b" prefix is what marks an ATR marker, so a reader-name marker must never
            // start with "3b".
            if (t.readerMarker.startsWith("3b")) {
                // ATR-prefix marker: match against the space-stripped section.
                present = readersNoSpaces.contains(t.readerMarker);
            } else {
                // Reader-name markers keep their spaces and are matched against the unstripped
                // section.
                present = readersSection.contains(t.readerMarker);
            }
            if (!present) { continue; }
            // Token present. Either a CTK plugin entry or the vendor
            // middleware file on disk counts as installed; both absent
            // means the driver is missing.
            boolean ctkInstalled = ctkSection.contains(t.ctkPluginMarker);
            // Either install path is enough; a null path counts as not installed.
            boolean dylibInstalled = (t.middlewareDylib != null
                                      && new File(t.middlewareDylib).exists());
            // The first token in TOKENS order that is present and has neither install path wins;
            // later tokens are not checked.
            if (!ctkInstalled && !dylibInstalled) { return t; }
        }
        return null;
    }

    /**
     * The readers section of lower-cased {@code system_profiler} output, from its
     * {@code readers:} heading on, or null without one. Also used by MacCcidBugDetector.
     */
    static String readersSection(String lc) {
        int readersStart = lc.indexOf("readers:");
        if (readersStart < 0) { return null; }
        int driversStart = lc.indexOf("reader drivers:");
        // Only a "reader drivers:" heading after the readers heading bounds the section; otherwise
        // the section runs to the end of the output.
        return (driversStart > readersStart)
            ? lc.substring(readersStart, driversStart)
            : lc.substring(readersStart);
    }

    // -----------------------------------------------------------------
    // Dialog
    // -----------------------------------------------------------------

    private static void showDialog(Component parent, KnownToken token) {
        Runnable body = () -> {
            Object[] options = { "Otevřít stránku s ovladačem", "Zrušit" };
            int choice = JOptionPane.showOptionDialog(
                parent,
                "Váš podpisový token (" + token.displayName + ") je připojený,\n" +
                "ale chybí k němu ovladač výrobce — bez něj ho macOS ani\n" +
                "aplikace nevidí a nelze s ním podepisovat.\n\n" +
                "Ovladač stačí stáhnout a nainstalovat (běžná instalace),\n" +
                "poté token vytáhněte a znovu zapojte.",
                "Chybí ovladač tokenu",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
            // With a custom options array, showOptionDialog returns the chosen index. Index 0 is
            // the open-page button and equals OK_OPTION (0); cancel returns 1 and closing the
            // window returns CLOSED_OPTION (-1).
            if (choice == JOptionPane.OK_OPTION) {
                try {
                    Desktop.getDesktop().browse(URI.create(token.downloadUrl));
                } catch (Exception e) {
                    // If the browser cannot be opened, the URL is shown so the user can copy it by
                    // hand.
                    JOptionPane.showMessageDialog(parent,
                        "Stránku se nepodařilo otevřít. Adresa:\n" + token.downloadUrl,
                        "Chybí ovladač tokenu", JOptionPane.WARNING_MESSAGE);
                }
            }
        };
        showOnEdt("[MW-ADVISOR]", body);
    }

    /**
     * Runs a dialog on the event dispatch thread and waits for it; false (and logged under
     * {@code logTag}) when it could not be shown. Also used by CcidFixFlow and DiagnosticReporter.
     */
    static boolean showOnEdt(String logTag, Runnable body) {
        try {
            // The dialog must run on the event dispatch thread. invokeAndWait would throw if
            // called from that thread, so it is run directly there.
            if (SwingUtilities.isEventDispatchThread()) {
                body.run();
            } else {
                // Blocks the caller until the user dismisses the dialog.
                SwingUtilities.invokeAndWait(body);
            }
            return true;
        } catch (Exception e) {
            Debug.error(logTag + " dialog failed: " + e.getMessage());
            return false;
        }
    }

    // -----------------------------------------------------------------
    // system_profiler subprocess
    // -----------------------------------------------------------------

    private static String captureSystemProfiler() {
        if (!MacCcidBugDetector.isMacos()) { return null; }
        try {
            ProcessBuilder pb = new ProcessBuilder("system_profiler", "SPSmartCardsDataType");
            // stderr is merged into the captured text, so error lines from the tool end up in the
            // text that detect parses.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            // A hung tool is killed after 8 seconds and yields null, which detect treats as no
            // token.
            if (!proc.waitFor(8, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(
                        proc.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) { sb.append(line).append('\n'); }
            }
            return sb.toString();
        } catch (Exception e) {
            Debug.debug("[MW-ADVISOR] captureSystemProfiler: " + e.getMessage());
            return null;
        }
    }
}
