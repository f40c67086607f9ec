/*
 * Runs checks on BTPDFA3bDocumentSanitizer by building small PDF documents in memory, sanitizing
 * them, and counting what remains. Each scenario creates its own PDDocument, builds annotations or
 * attachments with the annotation helper or directly as COS objects, calls sanitize once, and
 * closes the document in a finally block. The only state shared between scenarios is the pair of
 * pass and fail counters. The check helper updates those counters, and main prints them at the
 * end. Because scenarios share nothing else, their order in main does not affect the results.
 */
package bt.signer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Testy pro {@link BTPDFA3bDocumentSanitizer}.
 *
 * <p>Hlidaji, ze se anotace posuzuji i podle toho, zda neco kresli, ne jen
 * podle typu: neznamy typ, ktery kresli, zustava; neznamy typ bez kresby a
 * jmenovite zakazany typ se mazou.</p>
 *
 * <p>Spousti se pres {@code main}; pri chybe konci navratovym kodem 1.</p>
 */
public final class BTPDFA3bDocumentSanitizerTest {

    /**
     * Static counters that every scenario updates through check; main reads them only after all
     * scenarios have run.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // A failing check does not throw, so later scenarios still run and report their results.
        unknownSubtypeThatDrawsIsKept();
        unknownSubtypeThatDrawsNothingIsRemoved();
        forbiddenSubtypeGoesEvenWhenItDraws();
        everyPermittedSubtypeSurvives();
        actionChainIsRemoved();
        attachmentIsCompletedAndAssociated();

        System.out.println();
        System.out.println("BTPDFA3bDocumentSanitizerTest: " + passed + " ok, " + failed + " chyb");
        // The process exits with code 1 only when at least one check failed; otherwise main
        // returns normally.
        if (failed > 0) System.exit(1);
    }

    /**
     * Neznamy typ, ktery zaroven kresli, zustava.
     */
    private static void unknownSubtypeThatDrawsIsKept() throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);

            COSArray annots = new COSArray();
            // AcmeCustomStamp is not in the permitted list used later, so this annotation can only
            // survive because its appearance draws something.
            annots.add(annotation(doc, "AcmeCustomStamp", true));
            page.getCOSObject().setItem(COSName.ANNOTS, annots);

            new BTPDFA3bDocumentSanitizer().sanitize(doc);

            check("neznamy typ, ktery kresli, zustava", 1, annotationCount(doc));
        } finally {
            doc.close();
        }
    }

    /**
     * Neznamy typ, ktery nic nekresli, se maze.
     */
    private static void unknownSubtypeThatDrawsNothingIsRemoved() throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);

            COSArray annots = new COSArray();
            // The appearance stream exists but is empty, so this case differs from the kept case
            // only in the stream content.
            annots.add(annotation(doc, "AcmeCustomStamp", false));
            page.getCOSObject().setItem(COSName.ANNOTS, annots);

            new BTPDFA3bDocumentSanitizer().sanitize(doc);

            check("neznamy typ bez kresby se maze", 0, annotationCount(doc));
        } finally {
            doc.close();
        }
    }

    /**
     * Jmenovite zakazane typy se mazou i tehdy, kdyz nejakou kresbu nesou.
     */
    private static void forbiddenSubtypeGoesEvenWhenItDraws() throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);

            COSArray annots = new COSArray();
            // Movie carries a drawing appearance here, so removing it shows that the named
            // prohibition wins over the drawing rule.
            annots.add(annotation(doc, "Movie", true));
            page.getCOSObject().setItem(COSName.ANNOTS, annots);

            new BTPDFA3bDocumentSanitizer().sanitize(doc);

            check("jmenovite zakazany typ se maze i s kresbou", 0, annotationCount(doc));
        } finally {
            doc.close();
        }
    }

    /**
     * Vsechny povolene typy anotaci s kresbou projdou beze zmeny.
     */
    private static void everyPermittedSubtypeSurvives() throws IOException {
        // There are 22 subtypes; the expected count is taken from permitted.length, so adding a
        // name here raises the expectation automatically.
        final String[] permitted = {
            "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon",
            "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut",
            "Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Widget",
            "PrinterMark", "TrapNet", "Watermark", "Redact"
        };

        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);

            COSArray annots = new COSArray();
            for (String subtype : permitted) {
                annots.add(annotation(doc, subtype, true));
            }
            page.getCOSObject().setItem(COSName.ANNOTS, annots);

            new BTPDFA3bDocumentSanitizer().sanitize(doc);

            check("vsech " + permitted.length + " povolenych typu anotaci prezije",
                permitted.length, annotationCount(doc));
        } finally {
            doc.close();
        }
    }

    /**
     * Akce s aktivnim obsahem se maze z anotace i z additional actions
     * stranky, anotace sama zustava.
     */
    private static void actionChainIsRemoved() throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);

            // The same action dictionary is attached both to the annotation's /A and to the page's
            // /AA /O entry, so the sanitizer meets one object through two paths.
            COSDictionary badAction = new COSDictionary();
            badAction.setItem(COSName.S, COSName.getPDFName("JavaScript"));
            badAction.setItem(COSName.JS, new COSString("app.alert('x');"));

            COSDictionary annot = annotation(doc, "Link", true);
            annot.setItem(COSName.getPDFName("A"), badAction);

            COSArray annots = new COSArray();
            annots.add(annot);
            page.getCOSObject().setItem(COSName.ANNOTS, annots);

            // i samotna stranka nosi aktivni obsah
            COSDictionary pageAction = new COSDictionary();
            pageAction.setItem(COSName.O, badAction);
            page.getCOSObject().setItem(COSName.getPDFName("AA"), pageAction);

            new BTPDFA3bDocumentSanitizer().sanitize(doc);

            check("anotace s akci zustava", 1, annotationCount(doc));

            // Reads index 0, which relies on the preceding check having confirmed exactly one
            // annotation remains.
            COSDictionary keptAnnot = (COSDictionary)
                ((COSArray) page.getCOSObject().getDictionaryObject(COSName.ANNOTS)).getObject(0);
            // The null test becomes 0 or 1 so the integer-only check helper can compare it; 0
            // means /A was removed.
            check("zakazana akce je pryc", 0,
                keptAnnot.getDictionaryObject(COSName.getPDFName("A")) == null ? 0 : 1);
            check("additional actions stranky jsou pryc", 0,
                page.getCOSObject().getDictionaryObject(COSName.getPDFName("AA")) == null ? 0 : 1);
        } finally {
            doc.close();
        }
    }

    /**
     * Vlozena priloha dostane /UF, /AFRelationship a /Subtype vlozeneho
     * souboru a je asociovana pres /AF katalogu.
     */
    private static void attachmentIsCompletedAndAssociated() throws IOException {
        PDDocument doc = new PDDocument();
        try {
            doc.addPage(new PDPage());

            // The stream gets /Type EmbeddedFile but no /Subtype, so a non-null Subtype after
            // sanitizing shows the sanitizer supplied the MIME type.
            COSStream stream = doc.getDocument().createCOSStream();
            stream.setItem(COSName.TYPE, COSName.getPDFName("EmbeddedFile"));
            OutputStream os = stream.createOutputStream();
            os.write("plain ascii payload".getBytes(Charset.forName("US-ASCII")));
            os.close();

            COSDictionary ef = new COSDictionary();
            ef.setItem(COSName.F, stream);

            // The file specification starts with only /Type, /F and /EF, lacking /UF and
            // /AFRelationship, which the checks below expect to be added.
            COSDictionary filespec = new COSDictionary();
            filespec.setItem(COSName.TYPE, COSName.getPDFName("Filespec"));
            filespec.setItem(COSName.F, new COSString("notes.txt"));
            filespec.setItem(COSName.EF, ef);

            COSDictionary embeddedFiles = new COSDictionary();
            COSArray namesArray = new COSArray();
            // A name-tree leaf /Names array alternates keys and values, so this one pair registers
            // filespec under the key notes.txt.
            namesArray.add(new COSString("notes.txt"));
            namesArray.add(filespec);
            embeddedFiles.setItem(COSName.NAMES, namesArray);

            COSDictionary names = new COSDictionary();
            names.setItem(COSName.EMBEDDED_FILES, embeddedFiles);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.NAMES, names);

            new BTPDFA3bDocumentSanitizer().sanitize(doc);

            check("priloha dostala UF", 1,
                filespec.getDictionaryObject(COSName.UF) != null ? 1 : 0);
            check("priloha dostala AFRelationship", 1,
                filespec.getDictionaryObject(COSName.getPDFName("AFRelationship")) != null ? 1 : 0);
            check("vlozeny soubor dostal Subtype (MIME)", 1,
                stream.getCOSName(COSName.SUBTYPE) != null ? 1 : 0);
            COSBase associated = doc.getDocumentCatalog().getCOSObject()
                .getDictionaryObject(COSName.getPDFName("AF"));
            // The catalog /AF must be an array of exactly one entry, matching the single
            // attachment registered above.
            check("priloha je asociovana pres AF", 1,
                associated instanceof COSArray && ((COSArray) associated).size() == 1 ? 1 : 0);
        } finally {
            doc.close();
        }
    }

    /**
     * Builds an unregistered annotation dictionary with the given subtype, a fixed rectangle and a
     * normal appearance stream; draws decides whether that stream has content.
     */
    private static COSDictionary annotation(PDDocument doc, String subtype, boolean draws) throws IOException {
        COSDictionary annot = new COSDictionary();
        annot.setItem(COSName.TYPE, COSName.getPDFName("Annot"));
        annot.setItem(COSName.SUBTYPE, COSName.getPDFName(subtype));

        // The rectangle 60,60 to 160,100 spans 100 by 40, the same size as the BBox below.
        COSArray rect = new COSArray();
        rect.add(COSInteger.get(60));
        rect.add(COSInteger.get(60));
        rect.add(COSInteger.get(160));
        rect.add(COSInteger.get(100));
        annot.setItem(COSName.RECT, rect);
        annot.setInt(COSName.F, 4); // tisk, nic jineho

        // appearance stream: s draws=true kresli obdelnik, jinak je prazdny
        COSStream ap = doc.getDocument().createCOSStream();
        ap.setItem(COSName.TYPE, COSName.getPDFName("XObject"));
        ap.setItem(COSName.SUBTYPE, COSName.getPDFName("Form"));
        COSArray bbox = new COSArray();
        bbox.add(COSInteger.ZERO);
        bbox.add(COSInteger.ZERO);
        bbox.add(COSInteger.get(100));
        bbox.add(COSInteger.get(40));
        ap.setItem(COSName.BBOX, bbox);
        ap.setItem(COSName.RESOURCES, new COSDictionary());
        OutputStream os = ap.createOutputStream();
        // With draws false the stream is written empty but stays attached under /AP /N, so only
        // its content separates the two cases.
        if (draws) {
            // Fills the rectangle 0 0 100 40 with the 're' and 'f' operators, covering the whole
            // BBox.
            os.write("0 0 100 40 re f\n".getBytes(Charset.forName("US-ASCII")));
        }
        os.close();

        COSDictionary apDict = new COSDictionary();
        apDict.setItem(COSName.N, ap);
        annot.setItem(COSName.AP, apDict);

        return annot;
    }

    /**
     * Sums /ANNOTS sizes across all pages; a page whose /ANNOTS is missing or is not an array adds
     * 0, so a removed array counts the same as an empty one.
     */
    private static int annotationCount(PDDocument doc) {
        int total = 0;
        for (PDPage page : doc.getPages()) {
            COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
            if (annots instanceof COSArray) total += ((COSArray) annots).size();
        }
        return total;
    }

    /**
     * Compares integers only, prints OK or CHYBA with both values, and never throws, which lets
     * later checks run after a failure.
     */
    private static void check(String what, int expected, int actual) {
        if (expected == actual) {
            passed++;
            System.out.println("  OK   " + what);
        } else {
            failed++;
            System.out.println("  CHYBA " + what + " - cekam " + expected + ", je " + actual);
        }
    }
}
