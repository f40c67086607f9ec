/*
 * Maps a normalized font name to the path of a bundled Liberation font program and opens that
 * program from the classpath. replacementResource strips spaces and commas and finds the first
 * family prefix in FAMILIES. It then removes the mt/ps markers, reads bold and italic (or oblique)
 * from what is left, and rejects any other leftover. getReplacementFontStream opens the resulting
 * resource, and every step where no replacement applies yields null.
 */
package bt.signer;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pribalene nahradni fontove programy pro nevlozene fonty.
 *
 * <p>Metricky kompatibilni fonty Liberation: Arial -> Liberation Sans, Arial Narrow ->
 * Liberation Sans Narrow, Times New Roman -> Liberation Serif, Courier New -> Liberation Mono,
 * kazdy v reznu regular, bold, italic a bold italic. Standard 14 fonty (Helvetica, Times-Roman,
 * Courier, ...) zde nahradu nemaji, vklada je BTPDFA3bStandard14Embedder.</p>
 */
public class BTFontResourceManager {

    /** Rodina (nazev bez mezer a carek) -> zacatek cesty k programu; delsi nazvy drive. */
    private static final Map<String, String> FAMILIES = new LinkedHashMap<>();

    static {
        // Insertion order matters: "arialnarrow" must be tried before "arial", because
        // "arialnarrowbold" also starts with "arial" and would otherwise leave the leftover
        // "narrowbold", which is rejected.
        FAMILIES.put("arialnarrow", "/fonts/LiberationSansNarrow-");
        FAMILIES.put("arial", "/fonts/LiberationSans-");
        FAMILIES.put("timesnewroman", "/fonts/LiberationSerif-");
        FAMILIES.put("couriernew", "/fonts/LiberationMono-");
    }

    /**
     * Vrati proud nahradniho programu pro normalizovany nazev fontu (viz
     * BTPDFA3bFontEmbedderLegacy.normalizeFontName), nebo null, kdyz nahrada neni.
     */
    public InputStream getReplacementFontStream(String normalized) {
        String resource = replacementResource(normalized);
        if (resource == null) {
            return null;
        }
        Debug.println("Replacement font for " + normalized + ": " + resource);
        // The stream is new and owned by the caller; getResourceAsStream yields null when the
        // resource is absent, so the caller must handle null here as well.
        return BTFontResourceManager.class.getResourceAsStream(resource);
    }

    /** Cesta k pribalenemu programu pro normalizovany nazev, nebo null. */
    static String replacementResource(String normalized) {
        if (normalized == null) {
            return null;
        }
        // "arial boldmt", "arial,bold", "timesnewromanps boldmt" -> "arialboldmt", ...
        String key = normalized.replace(" ", "").replace(",", "");
        for (Map.Entry<String, String> family : FAMILIES.entrySet()) {
            if (!key.startsWith(family.getKey())) {
                continue;
            }
            // Example: "timesnewromanpsboldmt" minus "timesnewroman" is "psboldmt"; removing
            // "psmt", then "mt", then "ps" leaves "bold".
            String style = key.substring(family.getKey().length())
                    .replace("psmt", "").replace("mt", "").replace("ps", "");
            boolean bold = style.contains("bold");
            boolean italic = style.contains("italic") || style.contains("oblique");
            String rest = style.replace("bold", "").replace("italic", "").replace("oblique", "");
            // An empty leftover, "regular", "roman" or "normal" all mean the plain cut;
            // "arialbolditalic" leaves an empty rest with both flags set and so maps to
            // LiberationSans-BoldItalic.ttf.
            if (!rest.isEmpty() && !rest.equals("regular") && !rest.equals("roman") && !rest.equals("normal")) {
                // Jina rodina se stejnym zacatkem (napr. Arial Black) nema kompatibilni metriky.
                return null;
            }
            String suffix = bold && italic ? "BoldItalic" : bold ? "Bold" : italic ? "Italic" : "Regular";
            return family.getValue() + suffix + ".ttf";
        }
        return null;
    }
}
