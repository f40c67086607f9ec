/*
 * Runs a short flow on macOS. It checks whether the smart card reader needs the classic CCID
 * driver, asks the user, and enables the setting through osascript with administrator privileges.
 * It then reads the setting back to decide the result. Each step reports to the supplied log
 * consumer, all dialogs go through MacMiddlewareAdvisor.showOnEdt, and the returned Result tells
 * the caller which branch ended the flow.
 */
package bt.signer;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

/**
 * Nabidne zapnuti klasickeho CCID ovladace, kdyz ho ctecka na macOS 14+ potrebuje
 * (viz {@link MacCcidBugDetector}), a se souhlasem uzivatele ho zapne s pravy administratora.
 */
public final class CcidFixFlow {

    public enum Result { FIXED, NOT_NEEDED, DECLINED, FAILED }

    private static final String DIALOG_TITLE = "Čtečka čipových karet";
    /** Na zadani hesla administratora ma uzivatel dost casu. */
    private static final long ADMIN_TIMEOUT_SECONDS = 300;

    private CcidFixFlow() {}

    public static Result runIfNeeded(Component parent, Consumer<String> log) {
        if (!MacCcidBugDetector.isMacos()) {
            log.accept("not macOS, nothing to do");
            return Result.NOT_NEEDED;
        }
        if (!MacCcidBugDetector.isAffected()) {
            log.accept("classic CCID driver not needed");
            return Result.NOT_NEEDED;
        }
        log.accept("reader needs the classic CCID driver, asking the user");
        if (!ask(parent)) {
            log.accept("declined by the user");
            return Result.DECLINED;
        }
        log.accept("enabling the classic CCID driver with administrator rights");
        // Builds a "defaults write <domain> useIFDCCID -bool yes" command, which then runs inside
        // AppleScript's do shell script so that the system asks for the administrator password.
        String command = "defaults write " + MacCcidBugDetector.SMARTCARD_DOMAIN + " "
                + MacCcidBugDetector.USE_IFD_CCID + " -bool yes";
        MacCcidBugDetector.run(ADMIN_TIMEOUT_SECONDS, "osascript", "-e",
                "do shell script \"" + command + "\" with administrator privileges");
        // The tool's output is ignored; success is judged only by reading the setting back, so a
        // cancelled password prompt leaves the setting off and ends as FAILED.
        if (!MacCcidBugDetector.isClassicDriverOn(MacCcidBugDetector.readClassicDriverSetting())) {
            log.accept("the setting is still off");
            return Result.FAILED;
        }
        String done = "Klasický ovladač CCID je zapnutý. Čtečku teď vytáhněte a znovu zapojte.";
        log.accept(done);
        MacMiddlewareAdvisor.showOnEdt("[CCID]",
                () -> JOptionPane.showMessageDialog(parent, done, DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE));
        return Result.FIXED;
    }

    /** Zepta se uzivatele; kdyz dialog nejde zobrazit, je to "ne". */
    private static boolean ask(Component parent) {
        // A one-element array lets the lambda write the choice out; closing the dialog keeps
        // CLOSED_OPTION, which is not a yes either.
        int[] choice = { JOptionPane.CLOSED_OPTION };
        boolean shown = MacMiddlewareAdvisor.showOnEdt("[CCID]", () -> choice[0] = JOptionPane.showConfirmDialog(
                parent,
                "Vaše čtečka čipových karet potřebuje na této verzi macOS\n"
                + "klasický ovladač CCID, jinak token nebude vidět.\n\n"
                + "Zapnout ho? (Budete požádáni o heslo správce.)",
                DIALOG_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
        return shown && choice[0] == JOptionPane.YES_OPTION;
    }
}
