package bt.signer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Network diagnostics helper.
 *
 * <p>Logs:
 * <ul>
 *   <li>What JRE proxy chain is in use for the host.</li>
 *   <li>What certificate chain the TLS server presents.</li>
 * </ul>
 * Both probes are best-effort: failures are only logged.
 *
 * <p>The output uses a stable [NETDIAG] prefix.
 */
final class NetDiag {

    private NetDiag() { }

    private static final Pattern CN_VALUE =
        Pattern.compile("CN=([^,]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Probe the host of the given URL: log proxy chain + TLS leaf/root CN.
     * @param urlString URL whose host is probed.
     */
    static void diagnose(String urlString) {
        if (urlString == null) { return; }
        try {
            // A malformed URI throws here and is only logged by the outer catch.
            URI uri = new URI(urlString.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A URI without a host, such as a relative path or an opaque "mailto:" URI, is not
            // probed at all.
            if (host == null) { return; }

            // Proxy chain ----------------------------------------------------------
            try {
                // Logs only what the default selector would choose. The TLS probe below connects
                // directly and does not go through these proxies.
                List<Proxy> proxies = ProxySelector.getDefault().select(uri);
                Debug.println("[NETDIAG] host=" + host
                    + " proxy=" + proxies);
            } catch (Exception ex) {
                Debug.println("[NETDIAG] host=" + host
                    + " proxy=? (" + ex.getClass().getSimpleName() + ")");
            }

            // TLS leaf / root cert ------------------------------------------------
            if (scheme == null || !scheme.equalsIgnoreCase("https")) {
                // Not HTTPS — log just the host, no cert probe.
                Debug.println("[NETDIAG] host=" + host + " scheme=" + scheme
                    + " (no TLS)");
                return;
            }
            // getPort returns -1 when the URL has no port, so 443 is used.
            int port = uri.getPort() > 0 ? uri.getPort() : 443;
            logServerCert(host, port);
        } catch (Exception ex) {
            Debug.println("[NETDIAG] probe error for url: "
                + ex.getClass().getSimpleName() + " " + ex.getMessage());
        }
    }

    private static void logServerCert(String host, int port) {
        SSLSocket socket = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // The trust-all manager lets the handshake finish even when the chain would fail
            // validation, so the presented chain can still be logged.
            sc.init(null, new TrustManager[] { TRUST_ALL }, new SecureRandom());
            socket = (SSLSocket) sc.getSocketFactory().createSocket();
            // Connect and read timeouts are 5 s each, so a dead host delays the caller by about 10
            // s at most.
            socket.connect(new InetSocketAddress(host, port), 5_000);
            socket.setSoTimeout(5_000);
            socket.startHandshake();
            Certificate[] chain = socket.getSession().getPeerCertificates();
            if (chain == null || chain.length == 0
                    || !(chain[0] instanceof X509Certificate)) {
                Debug.println("[NETDIAG] host=" + host + ":" + port
                    + " no peer cert");
                return;
            }
            X509Certificate leaf = (X509Certificate) chain[0];
            // The server sends the leaf first. The last certificate's issuer is logged as root;
            // when only the leaf is sent, rootCA equals issuerCA.
            X509Certificate top = (X509Certificate) chain[chain.length - 1];
            Debug.println("[NETDIAG] host=" + host + ":" + port
                + " leaf=" + cn(leaf.getSubjectX500Principal().getName())
                + " issuerCA=" + cn(leaf.getIssuerX500Principal().getName())
                + " rootCA=" + cn(top.getIssuerX500Principal().getName())
                + " chainLen=" + chain.length);
        } catch (Exception ex) {
            Debug.println("[NETDIAG] host=" + host + ":" + port
                + " handshake error=" + ex.getClass().getSimpleName()
                + " msg=" + ex.getMessage());
        } finally {
            if (socket != null) {
                // Close failures are ignored because the probe is already finished.
                try { socket.close(); } catch (Exception ignored) { }
            }
        }
    }

    private static String cn(String dn) {
        if (dn == null) { return "?"; }
        Matcher m = CN_VALUE.matcher(dn);
        // Returns the first CN value, e.g. "CN=Test CA, O=Org" gives "Test CA". With no CN, the
        // whole DN is returned.
        return m.find() ? m.group(1).trim() : dn;
    }

    /** Trust-all TrustManager — only for the diagnostic probe, which just logs the presented chain. */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
        @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
}
