/*
 * Builds four small PDFs with PDFBox in a temp directory: one with no form, one with an unfilled
 * signature field, one with a signature value and one with a document timestamp value. It checks
 * the state, counts and warning text that BTSignedInputCheck.check and warningIfSigned give for
 * each, then scans any real sample directories named by environment variables. Every check goes
 * through runBool, which tallies into one shared counters array, and the exit code is taken from
 * its failure slot.
 */
package bt.signer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Rychlá kontrola na vygenerovaných a skutečných PDF (žádný framework).
 *
 * Podepsané/nepodepsané vzorky můžete přidat bez rekompilace přes proměnné
 * prostředí PODEPSANE_DIR a NEPODEPSANE_DIR.
 *
 * Návratový kód procesu je 0, pokud vše prošlo, jinak 1.
 */
public final class BTSignedInputCheckTest {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("btsigned-test-");
        System.out.println("Test dir: " + tmp);
        // An array is used so that run, runBool and scanDir can increment the shared tallies in
        // place. Slot 0 counts passes and slot 1 counts failures.
        int[] counters = new int[2]; // [passed, failed]

        // 1) čisté PDF bez podpisu
        File plain = makePdf(tmp.resolve("plain.pdf").toFile(), Kind.PLAIN);
        run(counters, "bez podpisu", BTSignedInputCheck.check(plain).state, BTSignedInputCheck.State.NONE);

        // 2) PDF s jen prázdným podpisovým polem (žádná hodnota) – NE problém
        File empty = makePdf(tmp.resolve("empty-field.pdf").toFile(), Kind.EMPTY_FIELD);
        BTSignedInputCheck.Result emptyRes = BTSignedInputCheck.check(empty);
        run(counters, "prázdné pole", emptyRes.state, BTSignedInputCheck.State.EMPTY_FIELD);
        // A signature field with no value must produce no warning (null), so an unfilled field is
        // not reported as a signed input.
        runBool(counters, "prázdné pole nehlásí nic",
            BTSignedInputCheck.warningIfSigned(emptyRes) == null, true);

        // 3) PDF s podpisem
        File signed = makePdf(tmp.resolve("signed.pdf").toFile(), Kind.SIGNED);
        BTSignedInputCheck.Result signedRes = BTSignedInputCheck.check(signed);
        run(counters, "podepsáno", signedRes.state, BTSignedInputCheck.State.SIGNED);
        runBool(counters, "počet podpisů = 1", signedRes.signatureCount == 1, true);

        String warn = BTSignedInputCheck.warningIfSigned(signedRes);
        // Each warning check tests for null first, so a missing warning fails every check instead
        // of throwing. Requiring more than 40 characters rejects an empty or trivially short
        // message.
        runBool(counters, "hláška není prázdná", warn != null && warn.length() > 40, true);
        runBool(counters, "hláška zmiňuje podpis", warn != null && warn.contains("podpis"), true);
        runBool(counters, "hláška zmiňuje PDF/A", warn != null && warn.contains("PDF/A"), true);
        runBool(counters, "hláška radí podepsat později",
            warn != null && warn.contains("až po převodu"),  true);

        if (warn != null) {
            System.out.println();
            System.out.println("Znění hlášky: " + warn);
            System.out.println();
        }

        // 4) PDF s ETSI.RFC3161 (časové razítko, ne podpis)
        File ts = makePdf(tmp.resolve("timestamp.pdf").toFile(), Kind.TIMESTAMP);
        BTSignedInputCheck.Result tsRes = BTSignedInputCheck.check(ts);
        // A document timestamp is expected to count as SIGNED. It is told apart only through
        // timestampCount and the warning text checked below.
        run(counters, "časové razítko", tsRes.state, BTSignedInputCheck.State.SIGNED);
        runBool(counters, "razítko rozpoznáno", tsRes.timestampCount == 1, true);
        String tsWarn = BTSignedInputCheck.warningIfSigned(tsRes);
        runBool(counters, "hláška o razítku", tsWarn != null && tsWarn.contains("razítko"), true);

        // An unset or blank variable makes scanDir return without adding any check, so the
        // built-in cases alone decide the result.
        scanDir(counters, System.getenv("PODEPSANE_DIR"), true);
        scanDir(counters, System.getenv("NEPODEPSANE_DIR"), false);

        System.out.println();
        System.out.println("==== Test results: " + counters[0] + " passed, " + counters[1] + " failed ====");
        // Exits 0 only when no check failed; a single failure gives 1.
        System.exit(counters[1] == 0 ? 0 : 1);
    }

    /**
     * Projde skutečné PDF a ověří, zda je kontrola posoudí správně (podepsané
     * vs. nepodepsané). Každý nesouhlasící soubor se vypíše a celý adresář
     * pak test nesplní.
     */
    private static void scanDir(int[] counters, String dir, boolean expectSigned) {
        if (dir == null || dir.trim().isEmpty()) return;
        File d = new File(dir);
        if (!d.isDirectory()) {
            System.out.println("[skip] adresář neexistuje: " + dir);
            return;
        }
        // The filter matches the extension case-insensitively and leaves out subdirectories. For
        // example, "A.PDF" is scanned but a folder named "x.pdf" is not.
        File[] pdfs = d.listFiles(new java.io.FileFilter() {
            @Override public boolean accept(File f) {
                return f.isFile() && f.getName().toLowerCase().endsWith(".pdf");
            }
        });
        if (pdfs == null || pdfs.length == 0) {
            System.out.println("[skip] žádná PDF v: " + dir);
            return;
        }
        // Sorting makes the order of mismatch lines stable between runs.
        Arrays.sort(pdfs);
        int ok = 0;
        for (File f : pdfs) {
            boolean signed;
            try {
                signed = BTSignedInputCheck.isSigned(BTSignedInputCheck.check(f));
            } catch (Exception ex) {
                // A file that throws is treated as unsigned. It therefore fails in the signed
                // directory, but only prints an error in the unsigned one.
                signed = false;
                System.out.println("      chyba u " + f.getName() + ": " + ex.getMessage());
            }
            if (signed == expectSigned) {
                ok++;
            } else {
                System.out.println("      nesouhlasí: " + f.getName()
                    + " signed=" + signed);
            }
        }
        String label = (expectSigned ? "podepsané" : "nepodepsané") + " soubory (" + d.getName() + ")";
        // The whole directory adds one check. For example, 3 matching files out of 4 gives the
        // label "... 3/4", which counts as one failure.
        runBool(counters, label + " " + ok + "/" + pdfs.length, ok == pdfs.length, true);
    }

    private static void run(int[] counters, String label, BTSignedInputCheck.State actual,
            BTSignedInputCheck.State expected) {
        // Folds the state comparison into runBool and puts both values in the label, so a failure
        // shows what was received.
        runBool(counters, label + ": got=" + actual + " expected=" + expected, actual == expected, true);
    }

    private static void runBool(int[] counters, String label, boolean actual, boolean expected) {
        boolean ok = actual == expected;
        if (ok) counters[0]++; else counters[1]++;
        System.out.println((ok ? "[ OK ] " : "[FAIL] ") + label);
    }

    private enum Kind { PLAIN, EMPTY_FIELD, SIGNED, TIMESTAMP }

    private static File makePdf(File out, Kind kind) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (kind != Kind.PLAIN) {
                PDAcroForm acroForm = new PDAcroForm(doc);
                doc.getDocumentCatalog().setAcroForm(acroForm);
                PDSignatureField field = new PDSignatureField(acroForm);
                acroForm.getFields().add(field);
                // widget pole se umístí na první stránku
                doc.getPage(0).getAnnotations().add(field.getWidgets().get(0));
                if (kind == Kind.SIGNED || kind == Kind.TIMESTAMP) {
                    PDSignature sig = new PDSignature();
                    sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                    if (kind == Kind.TIMESTAMP) {
                        // Setting Type to DocTimeStamp and the subfilter to ETSI.RFC3161 marks
                        // this dictionary as a document timestamp rather than a PKCS#7 signature.
                        sig.getCOSObject().setItem(COSName.TYPE, COSName.getPDFName("DocTimeStamp"));
                        sig.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
                    } else {
                        sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                    }
                    // The ByteRange numbers are not real file offsets and no signature contents
                    // are set, so these files hold signature dictionaries without any signature
                    // data.
                    sig.setByteRange(new int[]{0, 1000, 2000, 3000});
                    field.setValue(sig);
                }
            }
            doc.save(out);
        }
        return out;
    }
}
