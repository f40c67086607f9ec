/*
 * Builds one X509TrustManager that accepts a certificate chain when either the JVM default
 * truststore or, where it can be loaded, the Windows-ROOT store accepts it. It then installs this
 * manager as the default socket factory for HttpsURLConnection. installMergedDefault is
 * synchronized and guarded by a flag, so calls after a success do nothing. A failed call leaves
 * the JVM default in place and lets a later call try again. buildMergedTrustManager gets one
 * manager per store through trustManagerFor and wraps them in an anonymous manager that tries each
 * in turn.
 */
package bt.signer;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sjednoceny trust material: Java cacerts + Windows-ROOT.
 */
final class TrustSetup {

    private TrustSetup() {}

    /**
     * Set only after a successful install, so a failed attempt can be retried.
     */
    private static volatile boolean installed = false;

    /**
     * Nainstaluje sjednoceny TrustManager (cacerts + Windows-ROOT) jako
     * vychozi SSLSocketFactory pro {@code HttpsURLConnection}. Instaluje se
     * jen jednou. Chybu nepropaguje -> zustava vychozi chovani JVM.
     */
    static synchronized void installMergedDefault() {
        if (installed) return;
        try {
            X509TrustManager merged = buildMergedTrustManager();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{ merged }, new SecureRandom());
            // Applies to HttpsURLConnection instances created after this call; existing
            // connections keep their factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            installed = true;
            Debug.println("[TRUST] merged cacerts + Windows-ROOT trust installed as default");
        } catch (Exception e) {
            Debug.error("[TRUST] installMergedDefault failed (keeping JVM default): " + e.getMessage());
        }
    }

    /**
     * Sloucena semantika: retezec je duveryhodny, pokud ho prijme kterykoliv
     * ze zdroju (default cacerts nebo Windows-ROOT); pokud zadny, vyhodi
     * CertificateException.
     */
    static X509TrustManager buildMergedTrustManager() throws Exception {
        List<X509TrustManager> tms = new ArrayList<>();

        // 1) defaultni JVM trust (cacerts)
        X509TrustManager def = trustManagerFor(null);
        // Added first, so the default truststore is tried before Windows-ROOT for every chain.
        if (def != null) tms.add(def);

        // 2) Windows-ROOT - jen je-li dostupny (jen Windows)
        try {
            KeyStore win = KeyStore.getInstance("Windows-ROOT");
            // Loading with null parameters reads the operating system store; on other platforms
            // getInstance throws and the catch below skips the store.
            win.load(null, null);
            X509TrustManager winTm = trustManagerFor(win);
            if (winTm != null) {
                tms.add(winTm);
                Debug.println("[TRUST] Windows-ROOT store loaded ("
                        + win.size() + " entries)");
            }
        } catch (Exception e) {
            Debug.println("[TRUST] Windows-ROOT store unavailable: " + e.getClass().getSimpleName());
        }

        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                anyAccepts(chain, authType, false);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                anyAccepts(chain, authType, true);
            }

            private void anyAccepts(X509Certificate[] chain, String authType, boolean server)
                    throws CertificateException {
                // Keeps the most recent rejection, so the exception thrown comes from the last
                // store tried.
                CertificateException last = null;
                for (X509TrustManager tm : tms) {
                    try {
                        if (server) tm.checkServerTrusted(chain, authType);
                        else        tm.checkClientTrusted(chain, authType);
                        return; // staci, kdyz prijme kterykoliv
                    } catch (CertificateException e) {
                        last = e;
                    }
                }
                if (last != null) throw last;
                // Reached only when the list is empty, because any store that was tried sets last.
                throw new CertificateException("No trust managers available");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Union of the issuers of all stores; a root present in both stores appears twice.
                List<X509Certificate> all = new ArrayList<>();
                for (X509TrustManager tm : tms) {
                    X509Certificate[] is = tm.getAcceptedIssuers();
                    if (is != null) for (X509Certificate c : is) all.add(c);
                }
                return all.toArray(new X509Certificate[0]);
            }
        };
    }

    private static X509TrustManager trustManagerFor(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // ks == null -> vychozi JVM truststore (cacerts);
        // jinak predany KeyStore (napr. Windows-ROOT).
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            // Returns the first X509 manager the factory offers, or null when there is none, which
            // callers treat as a missing store.
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        return null;
    }
}
