/*
 * Builds a single osascript call in which each bundle id gets its own if-running block that
 * activates the app and returns its id. Ids are tried in the order given, and the return ends the
 * script at the first match. The result is only logged.
 */
package bt.signer;

import java.util.ArrayList;
import java.util.List;

/**
 * Na macOS prenese do popredi prvni bezici aplikaci z danych bundle id (napr. aplikaci tokenu,
 * ktera se pta na PIN). Bezi na pozadi s kratkym limitem, aby nebrzdila podpis.
 */
public final class MacWindowFront {

    private static final long TIMEOUT_SECONDS = 3;

    private MacWindowFront() {}

    public static void activateAnyByBundleId(String... bundleIds) {
        if (!MacCcidBugDetector.isMacos() || bundleIds.length == 0) {
            return;
        }
        List<String> command = new ArrayList<>();
        command.add("osascript");
        for (String id : bundleIds) {
            command.add("-e");
            command.add("if application id \"" + id + "\" is running then");
            command.add("-e");
            command.add("tell application id \"" + id + "\" to activate");
            command.add("-e");
            command.add("return \"" + id + "\"");
            command.add("-e");
            command.add("end if");
        }
        Thread t = new Thread(() -> {
            String out = MacCcidBugDetector.run(TIMEOUT_SECONDS, command.toArray(new String[0]));
            Debug.println("[FRONT] activated: " + (out == null ? "-" : out.trim()));
        }, "MacWindowFront");
        // A daemon thread means the caller never waits for osascript and the thread cannot keep
        // the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
