/*
 * Collects support data in static fields that are filled from elsewhere in the program, then
 * writes a ZIP with a text report and the application's log files into the user's home folder.
 * init clears the fields, the setters fill them as work proceeds, and reportProblem reads them
 * when the user asks. The setters and the ZIP builder synchronize on the class, so a report never
 * pairs one call's error context with another call's exception. Fields that were never set print
 * as "null" in the report.
 */
package bt.signer;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * "Nahlasit problem": sebere, co podpora potrebuje (popis problemu, system, ovladace, sloty,
 * posledni chybu a log aplikace), a zabali to do ZIPu.
 */
public final class DiagnosticReporter {

    private static String driverInfo;
    private static String slotInfo;
    private static String errorContext;
    /**
     * Kept as the exception object rather than a message, so its full stack trace can be printed
     * into the report.
     */
    private static Exception error;

    private DiagnosticReporter() {}

    /** Zacne novou zpravu; co bylo nastaveno drive, se zapomene. */
    public static synchronized void init() {
        driverInfo = null;
        slotInfo = null;
        errorContext = null;
        error = null;
    }

    public static synchronized void setDriverInfo(String info) {
        driverInfo = info;
    }

    public static synchronized void setSlotInfo(String info) {
        slotInfo = info;
    }

    public static synchronized void setError(String context, Exception e) {
        errorContext = context;
        error = e;
    }

    /** ZIP v docasne slozce: textova zprava, log a (pokud existuje) jeho otoceny predchudce. */
    static synchronized File createDiagnosticZip(String problem) throws IOException {
        // The ZIP is built under the temporary folder and is moved into the home folder only after
        // the ZIP stream has been closed.
        File zip = File.createTempFile("BTSigner-Report-", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("report.txt"));
            out.write(report(problem).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            if (Debug.logFilePath != null) {
                addFile(out, new File(Debug.logFilePath));
                // The rotated log is added only when it exists, because addFile skips missing
                // paths; before any rotation the ZIP holds just report.txt and the current log.
                addFile(out, new File(Debug.logFilePath + Debug.ROTATED_SUFFIX));
            }
        }
        Debug.info("Diagnostic ZIP created: " + zip.getAbsolutePath());
        return zip;
    }

    private static String report(String problem) {
        StringWriter text = new StringWriter();
        PrintWriter w = new PrintWriter(text);
        w.println("Problém: " + problem);
        w.println("Datum a čas: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        w.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");
        w.println("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        w.println("Ovladače: " + driverInfo);
        w.println("Sloty: " + slotInfo);
        w.println("Chyba: " + errorContext);
        // Without an exception, only the context line appears, and it prints "null" when setError
        // was never called.
        if (error != null) {
            w.println("Zpráva: " + error.getMessage());
            error.printStackTrace(w);
        }
        w.flush();
        return text.toString();
    }

    private static void addFile(ZipOutputStream out, File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        out.putNextEntry(new ZipEntry(file.getName()));
        // Files.copy writes into the open ZIP entry and leaves the ZIP stream open, so further
        // entries can follow.
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    /**
     * Ulozi zpravu do domovske slozky jako BTSigner-Report-&lt;datum&gt;-&lt;cas&gt;.zip a rekne
     * uzivateli kam; bez displeje cestu jen vypise.
     */
    public static void reportProblem(Component parent, String problem) {
        File saved;
        try {
            File zip = createDiagnosticZip(problem);
            String stamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
            saved = new File(System.getProperty("user.home"), "BTSigner-Report-" + stamp + ".zip");
            // REPLACE_EXISTING matters when two reports are saved within the same second, because
            // the stamp has one-second resolution and the names would collide.
            Files.move(zip.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Debug.error("Diagnostic report failed: " + e.getMessage());
            return;
        }
        Debug.info("Diagnostic report saved: " + saved.getAbsolutePath());
        // A headless JVM cannot show a dialog, so the saved path goes to standard output instead.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("Diagnostická zpráva uložena: " + saved.getAbsolutePath());
            return;
        }
        Runnable body = () -> JOptionPane.showMessageDialog(parent,
                "Diagnostická zpráva byla uložena do souboru:\n" + saved.getAbsolutePath() + "\n\n"
                + "Pošlete ji prosím podpoře spolu s popisem problému.",
                "Nahlásit problém", JOptionPane.INFORMATION_MESSAGE);
        MacMiddlewareAdvisor.showOnEdt("[DIAG]", body);
    }
}
