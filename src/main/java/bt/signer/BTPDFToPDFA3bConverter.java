/*
 * Loads a PDF, runs a fixed sequence of PDF/A-3b passes over the one in-memory document, then
 * writes it to the output file. Every pass changes the same PDDocument in place, so their order is
 * the data path: document, graphics and structure sanitizing first, then font embedding, glyph and
 * width passes, and finally colour intent and metadata. The document is closed by
 * try-with-resources in every case, and the output file is written only by the final save.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Prevod PDF do PDF/A-3b: spoji jednotlive pruchody v pevnem poradi a vysledek ulozi.
 */
public class BTPDFToPDFA3bConverter {

    private static final String SRGB_PROFILE_RESOURCE = "/sRGB2014.icc";

    public BTPDFToPDFA3bConverter() {
    }

    /**
     * Prevede {@code input} do PDF/A-3b a ulozi ho do {@code output}.
     *
     * @param tempDirectory slozka, kam se zapise sRGB profil pro metadata
     * @throws IOException kdyz vstup nelze nacist nebo vystup ulozit
     */
    public void convertToPDFA3b(Path tempDirectory, File input, File output) throws IOException {
        Debug.info("Starting PDF/A-3b conversion of " + input.getName());
        try (PDDocument doc = BTPdfLoader.loadPDF(input)) {
            // Podepsany vstup: prevod podpis zneplatni, jen se upozorni.
            String warning = BTSignedInputCheck.warningIfSigned(BTSignedInputCheck.check(doc));
            if (warning != null) {
                Debug.warn(warning);
            }

            // Kazdy pruchod svou zpravu zaloguje sam.
            new BTPDFA3bDocumentSanitizer().sanitize(doc);
            new BTPDFA3bGraphicsSanitizer().sanitize(doc);
            new BTPDFA3bStructureHandler().sanitize(doc);
            BTPDFA3bFontEmbedderLegacy legacyEmbedder = new BTPDFA3bFontEmbedderLegacy();
            // The same legacy embedder instance is kept and used again later for convertToPdfA3b,
            // after the other font passes have run.
            legacyEmbedder.detectAndEmbedFonts(doc);
            new BTPDFA3bStandard14Embedder().embed(doc);
            new BTPDFA3bNotdefGlyphFixer().repair(doc);
            new BTPDFA3bWidthSynchronizer().synchronize(doc);

            // Barvy a metadata: zamer podle prevazujiciho barevneho prostoru.
            boolean cmyk = "CMYK".equals(BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));
            legacyEmbedder.convertToPdfA3b(doc, writeSrgbProfile(tempDirectory));
            BTPDFA3bIntentHandler intentHandler = new BTPDFA3bIntentHandler();
            intentHandler.setOutputIntent(doc, cmyk);
            intentHandler.addDefaultColorSpaceForDeviceUsage(doc, !cmyk);

            Debug.info("Font audit of the result:\n" + new BTPdfFontAnalyzer().analyzeFonts(doc));
            doc.save(output);
        }
        Debug.info("Completed PDF/A-3b conversion of " + input.getName());
    }

    /** Zapise pribaleny sRGB profil do docasne slozky; convertToPdfA3b ho chce jako soubor. */
    private static File writeSrgbProfile(Path tempDirectory) throws IOException {
        File icc = new File(tempDirectory.toFile(), "sRGB2014.icc");
        try (InputStream in = BTPDFToPDFA3bConverter.class.getResourceAsStream(SRGB_PROFILE_RESOURCE)) {
            if (in == null) {
                throw new IOException("ICC profile not found: " + SRGB_PROFILE_RESOURCE);
            }
            // REPLACE_EXISTING lets repeated conversions reuse the same temporary folder without
            // failing on a profile file left there by an earlier run.
            Files.copy(in, icc.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return icc;
    }
}
