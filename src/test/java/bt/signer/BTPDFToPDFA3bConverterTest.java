package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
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
        File output = dir.resolve("output_" + input.getName()).toFile();
        new BTPDFToPDFA3bConverter().convertToPDFA3b(dir, input, output);
        return output;
    }

    private static boolean compliantPdfA3b(File pdf) throws Exception {
        VeraGreenfieldFoundryProvider.initialise();
        PDFAFlavour flavour = PDFAFlavour.fromString("3b");
        try (PDFAParser parser = Foundries.defaultInstance().createParser(new FileInputStream(pdf), flavour);
             PDFAValidator validator = Foundries.defaultInstance().createValidator(flavour, false)) {
            return validator.validate(parser).isCompliant();
        } catch (ValidationException e) {
            throw new IOException(e);
        }
    }

    @Test
    void convertedPdfValidatesAsPdfA3b() throws Exception {
        File input = TestPdfs.sample(dir.resolve("rgb.pdf").toFile(), PDDeviceRGB.INSTANCE);
        assertFalse(compliantPdfA3b(input));

        File output = convert(input);

        assertTrue(compliantPdfA3b(output));
        try (PDDocument doc = PDDocument.load(output)) {
            assertEquals("RGB", BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));
        }
    }

    @Test
    void mostlyCmykDocumentGetsCmykOutputIntent() throws Exception {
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
            PDFont replaced = resources.getFont(COSName.getPDFName("F1"));
            PDFont kept = resources.getFont(COSName.getPDFName("F2"));
            assertEquals("Arial-Embedded", replaced.getName());
            assertTrue(replaced.isEmbedded());
            assertTrue(replaced.getFontDescriptor().getFontFile2() != null);
            assertEquals("Verdana", kept.getName());
            assertNull(kept.getFontDescriptor().getFontFile2());
        }
    }

    /** A TrueType font dictionary named {@code name} whose program is left out. */
    private static PDFont unembeddedTrueType(PDDocument doc, String name) throws IOException {
        try (InputStream in = TestPdfs.class.getResourceAsStream("/fonts/LiberationSans-Regular.ttf")) {
            PDTrueTypeFont font = PDTrueTypeFont.load(doc, in, WinAnsiEncoding.INSTANCE);
            font.getCOSObject().setName(COSName.BASE_FONT, name);
            font.getFontDescriptor().setFontName(name);
            font.getFontDescriptor().getCOSObject().removeItem(COSName.FONT_FILE2);
            return font;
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
            signature.setByteRange(new int[] {0, 10, 20, 30});
            field.setValue(signature);
            form.getFields().add(field);
            doc.save(input);
        }
        List<String> log = TestLog.cleared();

        File output = convert(input);

        assertTrue(log.stream().anyMatch(m -> m.startsWith("Vstupní soubor už obsahuje elektronický podpis")), log.toString());
        assertTrue(output.isFile());
    }

    @Test
    void fileThatIsNotPdfFailsWithoutOutput() throws Exception {
        File input = dir.resolve("broken.pdf").toFile();
        Files.writeString(input.toPath(), "not a PDF at all");

        assertThrows(IOException.class, () -> convert(input));
        assertFalse(dir.resolve("output_broken.pdf").toFile().exists());
    }
}
