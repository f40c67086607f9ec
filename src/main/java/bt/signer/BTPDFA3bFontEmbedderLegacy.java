package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * <p><b>Legacy path.</b> Embeds replacement programs for unembedded fonts and
 * adds PDF/A-3b metadata and an sRGB output intent.</p>
 *
 * <p>Fonts without a usable fallback keep their original dictionary; the
 * font-specific Arial Narrow substitution gets its own name. Replacement
 * programs are deduplicated through one mapping of shared font-file streams
 * keyed by the normalised font name (with the FontFile sub-type).</p>
 */
public class BTPDFA3bFontEmbedderLegacy {

    private final BTFontResourceManager resourceManager;

    public BTPDFA3bFontEmbedderLegacy() {
        this.resourceManager = new BTFontResourceManager();
    }

    /**
     * Detekce nevložených fontů a vložení fallbacku.
     *
     * <p>Tato metoda projde všechny {@code PDPage} a vezme fonty z {@code PDResources}.
     * Pokud font není vložen (nemá {@code /FontFile*}), pokusí se najít náhradu v cache,
     * popř. ji načíst z {@link BTFontResourceManager} a vložit do aktuálního dokumentu.</p>
     *
     * <p>Tím, že fonty vložíme, se vyhneme chybě PDF/A-3b "fonts not embedded".</p>
     *
     * @param doc instance {@link PDDocument}, v níž se mají fonty detekovat a vložit
     * @throws IOException při chybě v načítání fontových zdrojů
     */
    public void detectAndEmbedFonts(PDDocument doc) throws IOException {
        // Cache náhrad podle klíče fontu a mapování znormalizovaný_název + sub-type -> sdílený proud fontového programu.
        Map<String, PDFont> embeddedFontsCache   = new HashMap<>();
        // Both maps live for one call only, so nothing is shared between documents.
        Map<String, COSBase> sharedFontPrograms  = new HashMap<>();

        // Projdeme všechny stránky v dokumentu
        for (PDPage page : doc.getPages()) {
            // Získání resources stránky
            PDResources resources = page.getResources();
            if (resources == null) {
                // Pokud stránka nemá definované /Resources, nemá ani fonty
                continue;
            }

            // A font dictionary shared by several pages is met again on each page. The cache below
            // keeps it from being loaded again.
            for (COSName fontName : resources.getFontNames()) {
                PDFont oldFont = resources.getFont(fontName);
                if (oldFont == null) {
                    continue;
                }

                // Font uz muze byt vlozeny (sdileny napric stranami); ten se nemeni.
                if (isFontEmbedded(oldFont)) {
                    Debug.println(
                            "[detectAndEmbedFonts] Font already embedded: " 
                                    + oldFont.getName()
                    );
                    continue;
                }

                // Pokud je font nevložený, zjistíme jeho název (BaseFont)
                if (oldFont.getName() == null) {
                    // Případ, kdy font nemá žádný název, přestože je nevložený
                    Debug.error("Unembedded font without a name; keeping the original font.");
                    continue;
                }

                String normalized = normalizeFontName(oldFont.getName());
                Debug.println(
                        "Unembedded font detected: " + oldFont.getName() 
                                + " => normalized: " + normalized
                );

                // Klic cache zahrnuje i podpis slovniku fontu, aby fonty se stejnym nazvem,
                // ale jinymi metrikami nebo kodovanim, nesdilely jednu nahradu.
                String cacheKey = normalized + "#" + dictionarySignature(oldFont.getCOSObject());
                // Failures are cached too, as the original font, so a missing or broken fallback
                // is tried only once per key.
                PDFont newFont = embeddedFontsCache.get(cacheKey);
                if (newFont == null) {
                    // Attempt fallback embedding
                    try (InputStream is = resourceManager.getReplacementFontStream(normalized)) {
                        if (is == null) {
                            // Pokud is == null => fallback nenalezen
                            Debug.error("No fallback found for " + normalized + ". Using old font as-is.");
                            newFont = oldFont;
                        } else {
                            // Vložíme nalezený font do dokumentu
                            newFont = loadReplacementFont(doc, oldFont, is);

                            if (newFont.getFontDescriptor() == null
                                    || !hasFontFile(newFont.getFontDescriptor())) {
                                // Replacement nedal embedding.
                                // Ponecháme původní font a necháme ho
                                // na kroku vkládání Standard 14 fontů.
                                Debug.println("Fallback embedding did not apply to "
                                    + normalized + " - leaving it to the Standard 14 embedding step.");
                                newFont = oldFont; // beze zmeny tady
                            } else {
                                // Sharing is only attempted once the replacement is known to carry
                                // a font file.
                                shareReplacementProgram(sharedFontPrograms, normalized, newFont);
                            }
                        }
                    } catch (IOException ex) {
                        // Chyba při loadování fallbacku
                        Debug.error("Error embedding fallback for " + normalized + ": " + ex.getMessage());
                        newFont = oldFont;
                    }
                    // Stores the outcome whether it is a replacement or the original font.
                    embeddedFontsCache.put(cacheKey, newFont);
                }

                // Nahrazení fontu v resources
                resources.put(fontName, newFont);
            }
        }

        Debug.println("Finished detectAndEmbedFonts().");
    }

    /**
     * Nahraje náhradní font stejného druhu jako původní font a přejmenuje jeho slovník.
     *
     * @param doc cílový dokument
     * @param old puvodni font
     * @param is input stream zdrojoveho fontoveho programu
     * @return nahradni font vlozeny do dokumentu
     * @throws IOException pokud loadovani selze
     */
    private PDFont loadReplacementFont(PDDocument doc, PDFont old, InputStream is) throws IOException {
        PDFont loaded;
        // Type0 fonts load with the whole program: a subset would hold only the glyphs shown
        // through the new font, and the existing text shows none. TrueType fonts load as a simple
        // font with WinAnsi encoding. Every other kind is a simple font with one-byte codes, so it
        // is replaced by a simple TrueType font too, keeping an encoding based on WinAnsi.
        if (old instanceof PDType0Font) {
            loaded = PDType0Font.load(doc, is, false);
        } else if (old instanceof PDTrueTypeFont) {
            loaded = PDTrueTypeFont.load(doc, is, WinAnsiEncoding.INSTANCE);
        } else {
            // Ostatni druhy fontu se nahrazuji jako jednoduchy TrueType
            Encoding encoding = ((PDSimpleFont) old).getEncoding();
            boolean winAnsiBased = encoding instanceof WinAnsiEncoding || (encoding instanceof DictionaryEncoding
                    && ((DictionaryEncoding) encoding).getBaseEncoding() instanceof WinAnsiEncoding);
            loaded = PDTrueTypeFont.load(doc, is, winAnsiBased ? encoding : WinAnsiEncoding.INSTANCE);
        }
        // Uses the original name, not the normalized one, so a subset prefix stays: "ABCDEF+Arial
        // Bold" becomes "ABCDEF+ArialBold-Embedded".
        renameFontDictionary(loaded, old.getName());
        return loaded;
    }

    /**
     * Přejmenuje BaseFont slovníku. Pokud původní font je "Arial Narrow...",
     * nastavíme "ArialNarrowReplacement".
     *
     * <p>Jinak se z původního jména odstraní mezery a připojí "-Embedded".</p>
     *
     * @param font          nahradni font
     * @param oldPdfFontName jméno původního fontu
     */
    private void renameFontDictionary(PDFont font, String oldPdfFontName) {
        String newName;
        
        // The match needs the space. "Arial Narrow Bold" becomes "ArialNarrowReplacement", but
        // "ArialNarrow-Bold" becomes "ArialNarrow-Bold-Embedded".
        String lower = oldPdfFontName.toLowerCase();
        if (lower.contains("arial narrow")) {
            // Specifické přejmenování pro Arial Narrow
            newName = "ArialNarrowReplacement";
        } else {
            // Obecné řešení:  remove spaces + "-Embedded"
            newName = oldPdfFontName.replaceAll("\\s", "") + "-Embedded";
        }

        // Změnit /FontName a /BaseFont v FontDescriptor (pokud existuje)
        PDFontDescriptor fd = font.getFontDescriptor();
        if (fd != null) {
            fd.setFontName(newName);
            fd.getCOSObject().setName(COSName.BASE_FONT, newName);
        }

        // Změnit /BaseFont v samotném fontu
        font.getCOSObject().setName(COSName.BASE_FONT, newName);

        Debug.println(
                "Renamed font dictionary from '" 
                + oldPdfFontName + "' to '" + newName + "'"
        );
    }


    /**
     * Přidá metadata pdfaid:part=3, conformance=B a sRGB /OutputIntent
     * z daného ICC profilu. Chyby se pouze zalogují.
     *
     * @param doc           cílový PDF dokument
     * @param iccProfileFile ICC profil v souborovém systému
     */
    public void convertToPdfA3b(PDDocument doc, File iccProfileFile) {
        // Every error is only logged. If the metadata step succeeds and the output intent fails,
        // the catalog keeps the new metadata without an intent.
        try {
            addPdfA3bMetadata(doc);
            addOutputIntent(doc, iccProfileFile);
            Debug.println("PDF/A-3b metadata and sRGB output intent added.");
        } catch (Exception e) {
            Debug.println("Error adding PDF/A-3b info: " + e.getMessage());
        }
    }

    private void addPdfA3bMetadata(PDDocument doc) throws Exception {
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();
        PDFAIdentificationSchema pdfaid = xmp.createAndAddPFAIdentificationSchema();
        pdfaid.setPart(3);
        pdfaid.setConformance("B");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The true argument writes the xpacket wrapper around the XMP.
        new XmpSerializer().serialize(xmp, baos, true);

        PDMetadata metadata = new PDMetadata(doc);
        metadata.importXMPMetadata(baos.toByteArray());
        // Replaces any /Metadata the catalog already had.
        doc.getDocumentCatalog().setMetadata(metadata);
    }

    private void addOutputIntent(PDDocument doc, File iccProfileFile) throws Exception {
        // A missing profile file throws here, and convertToPdfA3b catches it.
        try (InputStream colorProfile = new FileInputStream(iccProfileFile)) {
            PDOutputIntent intent = new PDOutputIntent(doc, colorProfile);
            intent.setInfo("sRGB ICC Profile");
            intent.setOutputCondition("sRGB");
            intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
            intent.setRegistryName("http://www.color.org");
            // Appends to the catalog's intents, so calling this twice leaves two intents.
            doc.getDocumentCatalog().addOutputIntent(intent);
        }
    }
    /** Pouze font ktery je jak oznaceny jako vlozeny, tak i nese deskriptor s alespon jednim /FontFile*. */
    private boolean isFontEmbedded(PDFont font) {
        if (!font.isEmbedded()) {
            return false;
        }
        PDFontDescriptor fd = font.getFontDescriptor();
        return fd != null && hasFontFile(fd);
    }

    private boolean hasFontFile(PDFontDescriptor fd) {
        return fd.getFontFile() != null
                || fd.getFontFile2() != null
                || fd.getFontFile3() != null;
    }

    /**
     * Podpis slovniku fontu (podtyp, FirstChar/LastChar, sirky, kodovani,
     * MissingWidth a Flags deskriptoru, DW a W potomka Type0 fontu).
     *
     * @param dict COS slovnik fontu nebo null
     * @return SHA-256 hex otisk podpisu, "none" pro null
     */
    private String dictionarySignature(COSDictionary dict) {
        // The signature covers only the listed entries. Any other difference between two
        // dictionaries does not change the key.
        if (dict == null) {
            return "none";
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("st=").append(dict.getNameAsString(COSName.SUBTYPE));
        // A default of -1 keeps a missing entry distinct from an explicit 0.
        sb.append(" fc=").append(dict.getInt(COSName.FIRST_CHAR, -1));
        sb.append(" lc=").append(dict.getInt(COSName.LAST_CHAR, -1));
        appendValue(sb, " w=", dict.getDictionaryObject(COSName.WIDTHS), 0);
        appendValue(sb, " enc=", dict.getDictionaryObject(COSName.ENCODING), 0);

        COSBase fdObj = dict.getDictionaryObject(COSName.FONT_DESC);
        if (fdObj instanceof COSDictionary) {
            COSDictionary fd = (COSDictionary) fdObj;
            sb.append(" mw=").append(fd.getInt(COSName.MISSING_WIDTH, 0));
            sb.append(" fl=").append(fd.getInt(COSName.FLAGS, 0));
        }

        // CID potomek Type0 fontu: /DW a /W urcuji sirky glyfu.
        COSBase df = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
        // Only the first descendant is read.
        if (df instanceof COSArray && ((COSArray) df).size() > 0) {
            COSBase descObj = ((COSArray) df).getObject(0);
            if (descObj instanceof COSDictionary) {
                COSDictionary cid = (COSDictionary) descObj;
                sb.append(" dw=").append(cid.getInt(COSName.DW, 1000));
                appendValue(sb, " cw=", cid.getDictionaryObject(COSName.W), 0);
            }
        }
        return digest(sb.toString());
    }

    /** Pripoji textovou podobu COS hodnoty; pole a slovniky rekurzivne do hloubky 4. */
    private void appendValue(StringBuilder sb, String prefix, COSBase obj, int depth) {
        sb.append(prefix);
        if (obj == null) {
            sb.append("null");
            return;
        }
        // Writes depths 0 to 4. This also stops self-referencing structures, which
        // getDictionaryObject would otherwise follow without end.
        if (depth > 4) {
            // Ochrana proti prilis hluboko vnorenym strukturam.
            sb.append("...");
            return;
        }
        if (obj instanceof COSArray) {
            COSArray arr = (COSArray) obj;
            sb.append('[');
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                appendValue(sb, "", arr.getObject(i), depth + 1);
            }
            sb.append(']');
            return;
        }
        if (obj instanceof COSDictionary) {
            COSDictionary dict = (COSDictionary) obj;
            // Deterministicke poradi klicu.
            List<COSName> keys = new ArrayList<>(dict.keySet());
            // Sorting keeps the text and the digest stable whatever the dictionary's own key order
            // is.
            Collections.sort(keys);
            sb.append('<');
            for (COSName key : keys) {
                appendValue(sb, key.getName() + "=", dict.getDictionaryObject(key), depth + 1);
                sb.append(';');
            }
            sb.append('>');
            return;
        }
        // Ostatni hodnoty se zapisuji pres toString().
        sb.append(obj.toString());
    }

    /**
     * Returns 64 lowercase hex chars. If hashing fails, the raw input is used, so the key still
     * tells fonts apart, only longer.
     */
    private String digest(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                // Masks the sign off the byte and pads values below 0x10, so 0x0A becomes "0a" and
                // every byte is two chars.
                int v = d[i] & 0xFF;
                if (v < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(v));
            }
            return hex.toString();
        } catch (Exception ex) {
            return input;
        }
    }

    /**
     * Sdili fontovy program nahradniho fontu mezi slovniky se stejnym
     * znormalizovanym nazvem, aby se stejny program nevkladal dvakrat.
     *
     * <p>Prvni vyskyt se zapamatuje, dalsi slovniky dostanou odkaz na nej.</p>
     *
     * @param sharedStreams mapovani nazev#FontFile-klic -> proud programu
     * @param name          znormalizovaný nazev fontu
     * @param font          nahradni font
     */
    private void shareReplacementProgram(Map<String, COSBase> sharedStreams,
                                         String name, PDFont font) {
        PDFontDescriptor fd = font.getFontDescriptor();
        if (fd == null) {
            return;
        }
        COSDictionary fdDict = fd.getCOSObject();

        // Prefers FontFile2, then FontFile3, then FontFile; only one program per descriptor is
        // shared.
        COSName key = null;
        if (fdDict.getDictionaryObject(COSName.FONT_FILE2) != null) {
            key = COSName.FONT_FILE2;
        } else if (fdDict.getDictionaryObject(COSName.FONT_FILE3) != null) {
            key = COSName.FONT_FILE3;
        } else if (fdDict.getDictionaryObject(COSName.FONT_FILE) != null) {
            key = COSName.FONT_FILE;
        }
        if (key == null) {
            return;
        }

        // Example: "arial bold#FontFile2".
        String cacheKey = name + "#" + key.getName();
        COSBase existing = sharedStreams.get(cacheKey);
        if (existing == null) {
            // getItem keeps the raw entry, including an indirect reference, rather than the
            // resolved stream.
            sharedStreams.put(cacheKey, fdDict.getItem(key));
        } else {
            // Odkaz na uz vlozeny program misto druheho vlozeni.
            fdDict.setItem(key, existing);
            Debug.println("Replacement program for " + name
                    + " is shared with an earlier font dictionary instead of being embedded a second time.");
        }
    }

    /**
     * Normalizuj nazev fontu na tvar pro porovnani: bez prefixu podmnoziny,
     * malymi pismeny, pomlcky nahrazene mezerami.
     *
     * @param fontName nazev fontu z dokumentu
     * @return normalizovany nazev, "" pro null
     */
    public String normalizeFontName(String fontName) {
        if (fontName == null) {
            return "";
        }
        // Prefix podmnoziny: "ABCDEF+MyFont" -> "MyFont"
        int plusIdx = fontName.indexOf('+');
        if (plusIdx != -1) {
            fontName = fontName.substring(plusIdx + 1);
        }
        return fontName.toLowerCase().replace("-", " ").trim();
    }
}
