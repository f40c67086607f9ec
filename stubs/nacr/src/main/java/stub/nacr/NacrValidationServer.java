package stub.nacr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.ValidationResult;
import org.verapdf.pdfa.validation.profiles.RuleId;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Czech National Archive's PDF/A validation service, which can't be reached from
 * here: a small HTTP server on this machine that validates for real with veraPDF.
 *
 * <p>Request: {@code POST <url>?level=3b} with the PDF as body ({@code application/pdf}).
 * Answer ({@code text/plain}): a first line {@code COMPLIANT} or {@code NOT COMPLIANT}, then the
 * id of one failed rule a line ({@code <clause>-<test number>}). A missing or unknown level gives
 * HTTP 400.</p>
 */
public final class NacrValidationServer {

    private NacrValidationServer() {}

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        VeraGreenfieldFoundryProvider.initialise();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", NacrValidationServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String level = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("level=")) {
                    level = URLDecoder.decode(pair.substring("level=".length()), StandardCharsets.UTF_8);
                }
            }
            PDFAFlavour flavour = level == null ? PDFAFlavour.NO_FLAVOUR : PDFAFlavour.fromString(level);
            if (!"POST".equals(exchange.getRequestMethod()) || flavour == PDFAFlavour.NO_FLAVOUR) {
                answer(exchange, 400, "POST a PDF to ?level=<PDF/A level, e.g. 3b>\n");
                return;
            }
            byte[] pdf = exchange.getRequestBody().readAllBytes();
            answer(exchange, 200, validate(pdf, flavour));
        } catch (RuntimeException e) {
            answer(exchange, 500, "validation error: " + e + "\n");
        }
    }

    private static String validate(byte[] pdf, PDFAFlavour flavour) {
        try (PDFAParser parser = Foundries.defaultInstance().createParser(new ByteArrayInputStream(pdf), flavour);
             PDFAValidator validator = Foundries.defaultInstance().createValidator(flavour, false)) {
            ValidationResult result = validator.validate(parser);
            StringBuilder body = new StringBuilder(result.isCompliant() ? "COMPLIANT\n" : "NOT COMPLIANT\n");
            Set<String> failed = new TreeSet<>();
            for (RuleId rule : result.getFailedChecks().keySet()) {
                failed.add(rule.getClause() + "-" + rule.getTestNumber());
            }
            for (String rule : failed) {
                body.append(rule).append('\n');
            }
            return body.toString();
        } catch (Exception e) {
            // A file veraPDF cannot parse does not comply with any level.
            return "NOT COMPLIANT\nunreadable PDF: " + e.getMessage() + "\n";
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {@code NacrValidationServer [port]}: serves until stopped (default port 8099). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = start(port);
        System.out.println("National Archive validation stand-in: http://localhost:"
                + server.getAddress().getPort() + "/validate");
    }
}
