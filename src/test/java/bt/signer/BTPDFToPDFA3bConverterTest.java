/*
 * Tests the full converter on small PDFs built in a temporary folder. Outputs are checked with
 * veraPDF for PDF/A-3b and with PDFBox for the expected fonts, colour intents and text. Most tests
 * build an input, run convert and reload the output, while a few call BTPDFA3bIntentHandler
 * helpers directly on an in-memory document. compliantPdfA3b is the independent judge of whether a
 * conversion passes.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.verapdf.core.ValidationException;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;

class BTPDFToPDFA3bConverterTest {

    @TempDir
    Path dir;

    private File convert(File input) throws IOException {
        // Output names derive from the input name, so rgb.pdf becomes output_rgb.pdf in the same
        // folder, and fileThatIsNotPdfFailsWithoutOutput looks for that name afterwards.
        File output = dir.resolve("output_" + input.getName()).toFile();
        new BTPDFToPDFA3bConverter().convertToPDFA3b(dir, input, output);
        return output;
    }

    private static boolean compliantPdfA3b(File pdf) throws Exception {
        // initialise registers the Greenfield foundry that Foundries.defaultInstance needs;
        // calling it on every check means no test depends on another having run first.
        VeraGreenfieldFoundryProvider.initialise();
        PDFAFlavour flavour = PDFAFlavour.fromString("3b");
        try (PDFAParser parser = Foundries.defaultInstance().createParser(new FileInputStream(pdf), flavour);
             PDFAValidator validator = Foundries.defaultInstance().createValidator(flavour, false)) {
            return validator.validate(parser).isCompliant();
        } catch (ValidationException e) {
            // Wraps veraPDF's checked ValidationException so that a validation failure surfaces in
            // the test as an IOException.
            throw new IOException(e);
        }
    }

    @Test
    void convertedPdfValidatesAsPdfA3b() throws Exception {
        File input = TestPdfs.sample(dir.resolve("rgb.pdf").toFile(), PDDeviceRGB.INSTANCE);
        // Asserts that the sample is not already compliant, so the later pass shows that the
        // conversion did the work.
        assertFalse(compliantPdfA3b(input));

        File output = convert(input);

        assertTrue(compliantPdfA3b(output));
        try (PDDocument doc = PDDocument.load(output)) {
            // The RGB sample still reports RGB as its primary colour space after conversion, which
            // matches the converter's non-CMYK branch.
            assertEquals("RGB", BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));
        }
    }

    @Test
    void mostlyCmykDocumentGetsCmykOutputIntent() throws Exception {
        // A DeviceCMYK sample should take the CMYK branch, where the converter passes true to
        // setOutputIntent and false to addDefaultColorSpaceForDeviceUsage.
        File output = convert(TestPdfs.sample(dir.resolve("cmyk.pdf").toFile(), PDDeviceCMYK.INSTANCE));

        try (PDDocument doc = PDDocument.load(output)) {
            assertEquals("CMYK", BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));
        }
        assertTrue(compliantPdfA3b(output));
    }

    @Test
    void arialIsReplacedByLiberationSansAndUnknownFontIsKept() throws Exception {
        File input = dir.resolve("truetype.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // Both fonts reuse the Liberation Sans program and then lose it in unembeddedTrueType,
            // so only their names differ; "Verdana" has no entry in the replacement table.
            PDFont arial = unembeddedTrueType(doc, "Arial");
            PDFont verdana = unembeddedTrueType(doc, "Verdana");
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                TestPdfs.writeText(cs, arial, "Arial text");
                TestPdfs.writeText(cs, verdana, "Verdana text");
            }
            doc.save(input);
        }

        File output = convert(input);

        try (PDDocument doc = PDDocument.load(output)) {
            PDResources resources = doc.getPage(0).getResources();
            // F1 and F2 are the resource names PDFBox assigned to the two fonts in the order they
            // were first used on the page.
            PDFont replaced = resources.getFont(COSName.getPDFName("F1"));
            PDFont kept = resources.getFont(COSName.getPDFName("F2"));
            // The replaced font is expected under the name "Arial-Embedded" with a TrueType
            // program in FontFile2, while Verdana, which has no replacement, keeps its name and
            // stays without a program.
            assertEquals("Arial-Embedded", replaced.getName());
            assertTrue(replaced.isEmbedded());
            assertTrue(replaced.getFontDescriptor().getFontFile2() != null);
            assertEquals("Verdana", kept.getName());
            assertNull(kept.getFontDescriptor().getFontFile2());
        }
    }

    /** A TrueType font dictionary named {@code name} whose program is left out. */
    private static PDFont unembeddedTrueType(PDDocument doc, String name) throws IOException {
        // Loading a real program first gives the dictionary valid widths and a descriptor; only
        // then are the names changed and the program link removed.
        try (InputStream in = TestPdfs.class.getResourceAsStream("/fonts/LiberationSans-Regular.ttf")) {
            PDTrueTypeFont font = PDTrueTypeFont.load(doc, in, WinAnsiEncoding.INSTANCE);
            // BaseFont and the descriptor's FontName are both changed, so the font reads as the
            // given name from either entry.
            font.getCOSObject().setName(COSName.BASE_FONT, name);
            font.getFontDescriptor().setFontName(name);
            // Dropping the descriptor's FontFile2 link is what makes the font count as not
            // embedded.
            font.getFontDescriptor().getCOSObject().removeItem(COSName.FONT_FILE2);
            return font;
        }
    }

    @Test
    void unembeddedType1AndCompositeArialKeepTheirTextWhenReplaced() throws Exception {
        File input = dir.resolve("arial.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // A bare Type1 dictionary with no descriptor or widths; its only hints are BaseFont
            // "Arial" and WinAnsi encoding.
            COSDictionary type1 = new COSDictionary();
            type1.setItem(COSName.TYPE, COSName.FONT);
            type1.setItem(COSName.SUBTYPE, COSName.TYPE1);
            type1.setName(COSName.BASE_FONT, "Arial");
            type1.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
            PDType0Font composite;
            try (InputStream in = TestPdfs.class.getResourceAsStream("/fonts/LiberationSans-Regular.ttf")) {
                // embedSubset false loads the full program as a composite Type0 font; its program
                // link is then removed, as in the TrueType case.
                composite = PDType0Font.load(doc, in, false);
            }
            composite.getCOSObject().setName(COSName.BASE_FONT, "Arial");
            composite.getFontDescriptor().getCOSObject().removeItem(COSName.FONT_FILE2);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // PDFontFactory.createFont wraps the raw dictionary as a PDFont so that writeText
                // can draw with it.
                TestPdfs.writeText(cs, PDFontFactory.createFont(type1), "Simple ");
                TestPdfs.writeText(cs, composite, "Composite");
            }
            doc.save(input);
        }

        File output = convert(input);

        try (PDDocument doc = PDDocument.load(output)) {
            PDResources resources = doc.getPage(0).getResources();
            PDFont simple = resources.getFont(COSName.getPDFName("F1"));
            PDFont replacedComposite = resources.getFont(COSName.getPDFName("F2"));
            // The simple Type1 reference is expected back as an embedded TrueType font, while the
            // composite stays a Type0 font.
            assertTrue(simple instanceof PDTrueTypeFont && simple.isEmbedded(), simple.toString());
            assertTrue(replacedComposite instanceof PDType0Font && replacedComposite.isEmbedded(),
                    replacedComposite.toString());
            // The two runs "Simple " and "Composite" must extract as "Simple Composite" after
            // trimming, showing that the replaced fonts still map their codes to the same text.
            assertEquals("Simple Composite", new PDFTextStripper().getText(doc).trim());
        }
        assertTrue(compliantPdfA3b(output));
    }

    @Test
    void optionalContentIntentStaysAndImageIntentIsCorrected() throws Exception {
        File input = TestPdfs.sample(dir.resolve("layers.pdf").toFile(), PDDeviceRGB.INSTANCE);
        try (PDDocument doc = PDDocument.load(input)) {
            PDOptionalContentProperties properties = new PDOptionalContentProperties();
            PDOptionalContentGroup layer = new PDOptionalContentGroup("Layer");
            // The same Intent key has a different meaning on an optional content group, so the
            // value View here must survive the pass that rewrites image rendering intents.
            layer.getCOSObject().setItem(COSName.getPDFName("Intent"), COSName.getPDFName("View"));
            properties.addGroup(layer);
            doc.getDocumentCatalog().setOCProperties(properties);
            PDResources resources = doc.getPage(0).getResources();
            // Puts a rendering intent name that is not a standard one on the first XObject in the
            // page resources.
            resources.getXObject(resources.getXObjectNames().iterator().next()).getCOSObject()
                    .setItem(COSName.getPDFName("Intent"), COSName.getPDFName("Unknown"));
            doc.save(input);
        }

        File output = convert(input);

        try (PDDocument doc = PDDocument.load(output)) {
            COSDictionary layer = doc.getDocumentCatalog().getOCProperties().getGroup("Layer").getCOSObject();
            assertEquals(COSName.getPDFName("View"), layer.getDictionaryObject(COSName.getPDFName("Intent")));
            PDResources resources = doc.getPage(0).getResources();
            assertEquals(COSName.getPDFName("RelativeColorimetric"),
                    resources.getXObject(resources.getXObjectNames().iterator().next()).getCOSObject()
                            .getDictionaryObject(COSName.getPDFName("Intent")));
        }
    }

    @Test
    void defaultRgbEndsOnFormsAndPatternsThatReuseTheirParentsResources() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDResources resources = new PDResources();
            // The form and the pattern share one PDResources that also lists them both, so walking
            // nested resources from here comes back to the same dictionary; the test finishes only
            // if setDefaultRGBInResources returns despite that loop.
            PDFormXObject form = new PDFormXObject(doc);
            form.setResources(resources);
            resources.add(form);
            PDTilingPattern pattern = new PDTilingPattern();
            pattern.setResources(resources);
            resources.add(pattern);
            PDICCBased icc = BTPDFA3bIntentHandler.createICCBasedColorSpace(doc, false);

            new BTPDFA3bIntentHandler().setDefaultRGBInResources(resources, icc);

            assertTrue(resources.hasColorSpace(COSName.DEFAULT_RGB));
            assertTrue(resources.hasColorSpace(COSName.DEVICERGB));
        }
    }

    @Test
    void grayImageKeepsItsColorSpace() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // A 2x2 image at 8 bits with one gray channel needs 2*2*1 = 4 bytes, hence new
            // byte[4]; the null filter stores the data unencoded.
            PDImageXObject gray = new PDImageXObject(doc, new ByteArrayInputStream(new byte[4]), null, 2, 2, 8,
                    PDDeviceGray.INSTANCE);

            // Called with both flag values, so that neither branch may replace DeviceGray with an
            // ICC-based space.
            BTPDFA3bIntentHandler.embedICCProfileForImage(doc, gray, false);
            BTPDFA3bIntentHandler.embedICCProfileForImage(doc, gray, true);

            assertEquals(PDDeviceGray.INSTANCE, gray.getColorSpace());
        }
    }

    @Test
    void signedInputIsWarnedAboutAndStillConverted() throws Exception {
        File input = dir.resolve("signed.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDSignature signature = new PDSignature();
            // Only a ByteRange is set and no signature contents, so the file holds a signature
            // field that claims to cover bytes without carrying real signature data.
            signature.setByteRange(new int[] {0, 10, 20, 30});
            field.setValue(signature);
            form.getFields().add(field);
            doc.save(input);
        }
        // The log is cleared right before conversion, so any warning found must come from this
        // run.
        List<String> log = TestLog.cleared();

        File output = convert(input);

        // The Czech warning is matched by its prefix only, and the conversion must still finish
        // and produce a file.
        assertTrue(log.stream().anyMatch(m -> m.startsWith("Vstupní soubor už obsahuje elektronický podpis")), log.toString());
        assertTrue(output.isFile());
    }

    @Test
    void fileThatIsNotPdfFailsWithoutOutput() throws Exception {
        File input = dir.resolve("broken.pdf").toFile();
        // Plain text under a .pdf name makes loading fail before any pass runs.
        Files.writeString(input.toPath(), "not a PDF at all");

        assertThrows(IOException.class, () -> convert(input));
        // Because save is the converter's last step, a load failure must leave no output file
        // behind.
        assertFalse(dir.resolve("output_broken.pdf").toFile().exists());
    }
}
