package bt.signer.crypto;

import bt.signer.Debug;
import bt.signer.MacWindowFront;
import bt.signer.SigningTelemetry;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Builds a BouncyCastle ContentSigner that delegates to a PKCS#11 token.
 */
public final class Pkcs11SignerBuilder {

    private Pkcs11SignerBuilder() {
    }

    /**
     * Thrown when the token rejects the Digital Signature PIN (QPIN) as wrong
     * or locked, so callers stop instead of re-entering the PIN.
     */
    public static final class QpinRejectedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final boolean locked;
        private final String ckr;

        QpinRejectedException(String ckr, boolean locked) {
            super("Digital Signature PIN (QPIN) rejected by token: " + ckr
                    + (locked
                        ? " (locked QPIN, unblock with QPUK in SafeNet Authentication Client)"
                        : " (QPIN differs from the Token Password; not retried, "
                            + "each attempt burns one of 3 tries)"));
            this.ckr = ckr;
            this.locked = locked;
        }
        public boolean isLocked() { return locked; }
        public String getCkr() { return ckr; }
    }

    /** Walks the cause chain looking for a {@link QpinRejectedException}. */
    public static QpinRejectedException findQpinRejected(Throwable t) {
        // Returns null for a null input or when no QpinRejectedException is in the chain.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (cur instanceof QpinRejectedException) return (QpinRejectedException) cur;
        }
        return null;
    }

    /** PKCS#11 return codes reporting a locked QPIN, and a wrong or unusable QPIN. */
    private static final String[] QPIN_LOCKED_CODES = {
        "CKR_PIN_LOCKED", "CKR_USER_PIN_LOCKED"
    };
    private static final String[] QPIN_WRONG_CODES = {
        "CKR_PIN_INCORRECT", "CKR_PIN_LEN_RANGE", "CKR_PIN_INVALID", "CKR_PIN_EXPIRED"
    };

    /**
     * Returns the first code in array order found in msg, or null when msg is null or nothing
     * matches.
     */
    private static String firstCode(String msg, String[] codes) {
        if (msg == null) return null;
        for (String c : codes) if (msg.contains(c)) return c;
        return null;
    }

    /**
     * Creates a ContentSigner for the given algorithm, provider, and key alias.
     *
     * @param sigAlg         Signature algorithm (e.g. "SHA256withECDSA", "SHA256withRSA")
     * @param providerName   PKCS#11 provider name
     * @param keyAlias       Key alias in keystore
     * @param pin            PIN for the token (required)
     */
    public static ContentSigner build(String sigAlg, String providerName, String keyAlias,
                                      char[] pin) throws GeneralSecurityException, OperatorCreationException {
        Debug.info("Pkcs11SignerBuilder.build: sigAlg=%s, provider=%s, alias=%s",
                sigAlg, providerName, keyAlias);

        // Telemetry records the token before the provider lookup, so it is set even when the
        // lookup fails.
        SigningTelemetry.setToken(providerName, null, "pkcs11");

        Provider pkcs11 = Security.getProvider(providerName);
        if (pkcs11 == null) {
            throw new NoSuchProviderException("PKCS#11 provider not found: " + providerName);
        }

        // Load key from keystore
        // The builder gets its own clone, so whatever it does with its copy cannot touch pin.
        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", pkcs11,
                new KeyStore.PasswordProtection(pin.clone()));
        KeyStore ks = builder.getKeyStore();
        // No per-entry protection is passed; the PIN reaches the token only through the builder.
        KeyStore.Entry entry = ks.getEntry(keyAlias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new UnrecoverableKeyException("Alias does not contain a private key entry: " + keyAlias);
        }
        KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
        final PrivateKey privateKey = pkEntry.getPrivateKey();

        // Log key type for diagnostics
        Debug.info("Pkcs11SignerBuilder: privateKey type=%s, algorithm=%s",
                privateKey.getClass().getName(), privateKey.getAlgorithm());
        Certificate cert = pkEntry.getCertificate();
        if (cert != null) {
            PublicKey pubKey = cert.getPublicKey();
            Debug.info("Pkcs11SignerBuilder: certificate pubKey algorithm=%s, class=%s",
                    pubKey.getAlgorithm(), pubKey.getClass().getName());
            if (pubKey instanceof RSAPublicKey) {
                Debug.info("Pkcs11SignerBuilder: RSA key size=%d bits",
                        ((RSAPublicKey) pubKey).getModulus().bitLength());
            } else if (pubKey instanceof ECPublicKey) {
                Debug.info("Pkcs11SignerBuilder: EC key, params=%s",
                        ((ECPublicKey) pubKey).getParams());
            }
        }

        // Create the signature object
        final Signature signature = Signature.getInstance(sigAlg, pkcs11);

        // Get algorithm identifier
        final DefaultSignatureAlgorithmIdentifierFinder finder = new DefaultSignatureAlgorithmIdentifierFinder();
        final AlgorithmIdentifier algId = finder.find(sigAlg);

        // Create ContentSigner
        return new ContentSigner() {
            private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            private boolean classificationLogged;

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            @Override
            public OutputStream getOutputStream() {
                return buffer;
            }

            @Override
            public byte[] getSignature() {
                // The bytes are taken and the buffer emptied before signing. The next signature
                // then starts clean even if this one throws, and the retry reuses the same data.
                byte[] data = buffer.toByteArray();
                buffer.reset();
                try {
                    // initSign must come first because the context login needs the operation
                    // session it sets up. If no session exists yet, the login is skipped and
                    // returns false.
                    signature.initSign(privateKey);
                    boolean alwaysAuthLogged = contextSpecificLogin(signature, pin);
                    // The classification is logged and sent to telemetry only on this signer's
                    // first signature.
                    if (!classificationLogged) {
                        Debug.println("Pkcs11SignerBuilder: contextSpecificLogin "
                                + (alwaysAuthLogged
                                    ? "succeeded (always-auth key)"
                                    : "not applied (non-always-auth key or unsupported)"));
                        SigningTelemetry.setAlwaysAuth(alwaysAuthLogged);
                        classificationLogged = true;
                    }
                    signature.update(data);
                    // This runs after the context login and right before sign(), so the token app
                    // is in front while the token signs.
                    bringEopProxyToFront();
                    return signature.sign();
                } catch (Exception first) {
                    Debug.error("Pkcs11SignerBuilder: sign failed. Exception chain:");
                    logExceptionChain(first);

                    // A rejected QPIN must not be retried: each attempt burns
                    // another of the key's tries. Hard-stop instead.
                    QpinRejectedException qpin = findQpinRejected(first);
                    if (qpin != null) {
                        Debug.error("Pkcs11SignerBuilder: " + qpin.getMessage() + " -> not retrying");
                        throw qpin;
                    }

                    // Only CKR_USER_NOT_LOGGED_IN gets the single retry; every other failure is
                    // wrapped and rethrown.
                    if (!isUserNotLoggedIn(first)) {
                        throw new RuntimeException("PKCS#11 sign failed", first);
                    }

                    // CKR_USER_NOT_LOGGED_IN: rebuild the keystore with the PIN and sign once more
                    // with a fresh Signature object.
                    Debug.info("Pkcs11SignerBuilder: CKR_USER_NOT_LOGGED_IN — rebuilding keystore and retrying");
                    // A QpinRejectedException thrown inside the retry ends up wrapped in the
                    // RuntimeException below. Callers must use findQpinRejected on the cause
                    // chain, not a direct catch.
                    try {
                        KeyStore.Builder fb = KeyStore.Builder.newInstance("PKCS11", pkcs11,
                                new KeyStore.PasswordProtection(pin.clone()));
                        KeyStore ks2 = fb.getKeyStore();
                        KeyStore.Entry entry2 = ks2.getEntry(keyAlias, null);
                        if (!(entry2 instanceof KeyStore.PrivateKeyEntry)) {
                            throw new UnrecoverableKeyException("Alias does not contain a private key entry (fallback): " + keyAlias);
                        }
                        PrivateKey fallbackKey = ((KeyStore.PrivateKeyEntry) entry2).getPrivateKey();

                        // A new Signature is used because the first one's state after a failed
                        // sign is not relied on.
                        Signature sig2 = Signature.getInstance(sigAlg, pkcs11);
                        sig2.initSign(fallbackKey);
                        contextSpecificLogin(sig2, pin);
                        sig2.update(data);
                        byte[] result = sig2.sign();
                        Debug.println("Pkcs11SignerBuilder: sign succeeded after retry");
                        return result;
                    } catch (Exception second) {
                        Debug.error("Pkcs11SignerBuilder: retry also failed. Exception chain:");
                        logExceptionChain(second);
                        throw new RuntimeException("PKCS#11 sign failed after retry", second);
                    }
                }
            }
        };
    }

    /** Brings an eOP/ProID token PIN app to the foreground (macOS). Bundle ids tried in order. */
    private static void bringEopProxyToFront() {
        MacWindowFront.activateAnyByBundleId(
            "cz.monetplus.eOP.Eop2v1CzeTokenApp",
            "cz.monetplus.eOP.EopCzeTokenApp",
            "cz.monetplus.ProID.ProIDQTokenApp",
            "cz.monetplus.ProID.ProIDNGTokenApp");
    }

    private static boolean isUserNotLoggedIn(Throwable t) {
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg != null && msg.contains("CKR_USER_NOT_LOGGED_IN")) return true;
        }
        return false;
    }

    private static void logExceptionChain(Throwable t) {
        int depth = 0;
        // Stops after 10 causes to bound the log output.
        for (Throwable cur = t; cur != null && depth < 10; cur = cur.getCause(), depth++) {
            Debug.error("  [%d] %s: %s", depth, cur.getClass().getName(), cur.getMessage());
        }
    }

    /**
     * Use SunPKCS11 internals to attempt a context-specific login (CKU_CONTEXT_SPECIFIC).
     * This is required for always-authenticate keys (CKA_ALWAYS_AUTHENTICATE=true) which
     * need the PIN to be given again for each signing operation.
     *
     * Returns true if C_Login succeeded and false on other failures; throws
     * {@link QpinRejectedException} when the token reports a locked or wrong PIN.
     */
    private static boolean contextSpecificLogin(Signature sig, char[] pin) {
        try {
            // Walk: Signature → sigSpi → opSession or session → id (long)
            Object sigSpi = getFieldValue(sig, "sigSpi");
            if (sigSpi == null) {
                Debug.println("contextSpecificLogin: cannot find sigSpi field");
                return false;
            }
            // opSession is tried first, then session; if neither is set, no login is attempted.
            Object session = getFieldValue(sigSpi, "opSession");
            if (session == null) {
                session = getFieldValue(sigSpi, "session");
            }
            if (session == null) {
                Debug.println("contextSpecificLogin: no active session (signing may use deferred C_SignInit)");
                return false;
            }
            // Session id is read via an 'id()' accessor, or else the 'id' field
            long sessionId;
            // A missing id() method falls back to the id field. A missing field then fails into
            // the catch below and returns false.
            try {
                Method idMethod = session.getClass().getDeclaredMethod("id");
                idMethod.setAccessible(true);
                sessionId = (Long) idMethod.invoke(session);
            } catch (NoSuchMethodException e) {
                Field idField = session.getClass().getDeclaredField("id");
                idField.setAccessible(true);
                sessionId = idField.getLong(session);
            }
            // PKCS11 wrapper: walk sigSpi → token → p11
            Object token = getFieldValue(sigSpi, "token");
            if (token == null) {
                Debug.println("contextSpecificLogin: cannot find token field");
                return false;
            }
            Object p11 = getFieldValue(token, "p11");
            if (p11 == null) {
                Debug.println("contextSpecificLogin: cannot find PKCS11 wrapper");
                return false;
            }
            // C_Login(long hSession, long userType, char[] pin)
            // CKU_CONTEXT_SPECIFIC = 2
            Method loginMethod = p11.getClass().getMethod(
                    "C_Login",
                    long.class, long.class, char[].class);
            // The caller's PIN array is passed here as is, not a copy, so it must stay intact for
            // as long as this signer is in use.
            loginMethod.invoke(p11, sessionId, 2L, pin);
            Debug.info("contextSpecificLogin: C_Login(CKU_CONTEXT_SPECIFIC) succeeded on session %d", sessionId);
            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            // Method.invoke wraps what C_Login throws in an InvocationTargetException, whose own
            // message is usually null, so the cause's message is the one carrying the CKR code.
            if (e.getCause() != null) msg = e.getCause().getMessage();
            // This code is taken as a key without always-auth, so it returns false and is not
            // logged as an error.
            if (msg != null && msg.contains("CKR_KEY_HANDLE_INVALID")) {
                Debug.println("contextSpecificLogin: skipped (CKR_KEY_HANDLE_INVALID — key is not always-auth)");
                return false;
            }
            // A locked or wrong Digital Signature PIN is not recoverable by
            // retrying C_Login: a locked QPIN needs the QPUK and a wrong QPIN
            // burns one of the key's tries per attempt. Surface it so the caller
            // hard-stops.
            String locked = firstCode(msg, QPIN_LOCKED_CODES);
            // A locked code wins over a wrong-PIN code, so a message containing both is reported
            // as locked.
            String wrong = locked == null ? firstCode(msg, QPIN_WRONG_CODES) : null;
            if (locked != null || wrong != null) {
                // A PIN rejection during context-specific login means the key asked for
                // per-operation auth, so it is recorded as always-auth even though login failed.
                SigningTelemetry.setAlwaysAuth(true);
                QpinRejectedException qpin = new QpinRejectedException(locked != null ? locked : wrong,
                        locked != null);
                Debug.error("contextSpecificLogin: " + qpin.getMessage());
                throw qpin;
            }
            // Any other failure is only logged; signing still goes ahead and the token decides the
            // outcome.
            Debug.error("contextSpecificLogin: FAILED — always-auth key will not sign: " + msg);
            return false;
        }
    }

    /**
     * Walks up the superclass chain because the field may be declared in a parent. Any failure
     * other than a missing field, including a refused setAccessible, returns null just like a
     * field that is not found.
     */
    private static Object getFieldValue(Object obj, String fieldName) {
        Class<?> clz = obj.getClass();
        while (clz != null) {
            try {
                Field f = clz.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                clz = clz.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
