/*
 * Builds a text report, one line per font, for the fonts named in each page's resource dictionary.
 * It records the font's class, whether it is embedded, whether its name carries a subset tag, and
 * its encoding. A font whose details throw is logged as unreadable, so one bad font does not abort
 * the report.
 */
package bt.signer;

import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Font audit/diagnostic logger (font type, embedded?, subset?, encoding).
 *
 * <p>Diagnostics only; informative, not an enforced PDF/A rule.</p>
 */
public class BTPdfFontAnalyzer {


    /**
     * Builds a font audit log for every font in the page resources. A font whose
     * details can't be read is logged as unreadable instead of aborting the run.
     */
    public String analyzeFonts(PDDocument document) throws IOException {
        StringBuilder log = new StringBuilder();
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                // Only page-level resources are read. A font shared by several pages appears once
                // per page, and fonts used only inside form XObjects are not listed.
                for (COSName fontName : resources.getFontNames()) {
                    PDFont font = resources.getFont(fontName);
                    if (font != null) {
                        try {
                            log.append(buildFontLogString(font)).append("\n");
                        } catch (RuntimeException | IOException e) {
                            log.append("AFont: <unreadable> (")
                               .append(e.getClass().getSimpleName()).append(": ")
                               .append(e.getMessage()).append(")\n");
                        }
                    }
                }
            }
        }
        return log.toString();
    }

    private String buildFontLogString(PDFont font) throws IOException {
        String fontName = font.getName();
        String fontType = font.getClass().getSimpleName();
        boolean isEmbedded = font.isEmbedded();
        boolean isSubsetted = isFontSubsetted(font);
        String encoding = getFontEncoding(font);
        // The Standard14 column applies only to Type1 fonts; every other type reports "N/A".
        String standard14 = font instanceof PDType1Font
                ? String.valueOf(((PDType1Font) font).isStandard14())
                : "N/A";
        return String.format(
                "AFont: %s, Type: %s, Embedded: %s, Subsetted: %s, Encoding: %s, Standard14: %s",
                fontName, fontType, isEmbedded, isSubsetted, encoding, standard14);
    }


    private boolean isFontSubsetted(PDFont font) {
        String name = font.getName();
        // Any "+" in the base font name counts as a subset tag; a null name counts as not
        // subsetted.
        return name != null && name.contains("+");
    }

    private String getFontEncoding(PDFont font) {
        if (font instanceof PDType1Font) {
            // Type1 and TrueType fonts report the class name of their encoding object, while Type0
            // fonts report the name of their CMap.
            return ((PDType1Font) font).getEncoding().getClass().getSimpleName();
        }
        if (font instanceof PDTrueTypeFont) { 
            return ((PDTrueTypeFont) font).getEncoding().getClass().getSimpleName();
        }
        if (font instanceof PDType0Font) { 
            return ((PDType0Font) font).getCMap().getName();
        }
        return "Unknown Encoding";
    }
}
