/*
 * Uploads a PDF file to an HTTP validation service and turns its text reply into a yes/no answer
 * for one PDF/A level. The address comes from a system property, falling back to an environment
 * variable. The level goes into a query parameter and the raw file bytes form the POST body. Only
 * an HTTP 200 reply whose first non-blank line is exactly COMPLIANT counts as a pass; every other
 * outcome is logged and returns false rather than throwing.
 */
package bt.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Overeni PDF/A sluzbou Narodniho archivu: soubor se posle na adresu z nastaveni
 * ({@value #URL_PROPERTY}, jinak promenna prostredi {@value #URL_ENV}) jako
 * {@code POST <url>?level=<uroven>}; odpoved zacina radkem {@code COMPLIANT} nebo
 * {@code NOT COMPLIANT}, pak nasleduje jedno porusene pravidlo na radek.
 */
public class BTPDFA3bNationalArchiveCZValidator {

    public static final String URL_PROPERTY = "btsigner.nacrUrl";
    public static final String URL_ENV = "BT_NACR_URL";

    public BTPDFA3bNationalArchiveCZValidator() {
    }

    /**
     * @return true jen kdyz sluzba odpovi, ze soubor danou uroven splnuje; bez adresy, pri chybe
     *         HTTP nebo site false
     */
    public static boolean validatePDF(File pdf, String level) {
        // The environment variable is only the default, so a system property that is set always
        // wins, even when blank, and a blank value then counts as missing.
        String url = System.getProperty(URL_PROPERTY, System.getenv(URL_ENV));
        if (url == null || url.isBlank()) {
            Debug.error("[NACR] No validation service URL set (" + URL_PROPERTY + " or " + URL_ENV + ")");
            return false;
        }
        TrustSetup.installMergedDefault();
        try {
            // Uses & when the address already carries a query, so an address ending in "?x=1" gets
            // "&level=3b" appended instead of a second "?".
            URL target = new URL(url + (url.contains("?") ? "&" : "?") + "level="
                    + URLEncoder.encode(level, StandardCharsets.UTF_8));
            HttpURLConnection con = (HttpURLConnection) target.openConnection();
            con.setConnectTimeout(15_000);
            con.setReadTimeout(180_000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/pdf");
            try (OutputStream out = con.getOutputStream()) {
                Files.copy(pdf.toPath(), out);
            }
            // getResponseCode sends the request and waits for the reply; any status other than 200
            // fails without the body being read.
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Debug.error("[NACR] Validation of " + pdf.getName() + " failed: HTTP " + status);
                return false;
            }
            List<String> lines;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are trimmed and blank lines dropped, so the verdict is the first non-blank
                // line of the reply.
                lines = in.lines().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList());
            }
            boolean compliant = !lines.isEmpty() && "COMPLIANT".equals(lines.get(0));
            if (compliant) {
                Debug.info("[NACR] " + pdf.getName() + " complies with PDF/A-" + level);
            } else {
                Debug.warn("[NACR] " + pdf.getName() + " does not comply with PDF/A-" + level);
                // Math.min keeps subList valid for an empty reply, where it yields nothing;
                // otherwise every line after the verdict is logged as one failed rule.
                for (String rule : lines.subList(Math.min(1, lines.size()), lines.size())) {
                    Debug.warn("[NACR] failed rule: " + rule);
                }
            }
            return compliant;
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so an unexpected runtime failure during the
            // request also logs, runs the network diagnosis and returns false.
            Debug.error("[NACR] Validation of " + pdf.getName() + " failed: " + e);
            NetDiag.diagnose(url);
            return false;
        }
    }
}
