/*
 * Tests Pkcs11SignerBuilder against a real PKCS#11 token. makeToken creates a fresh SoftHSM2 token
 * with an RSA key and registers a SunPKCS11 provider for it, which every test then uses by name.
 * Signatures are checked with the certificate read back from the token. The other tests cover a
 * wrong PIN, a missing key, an unknown provider and finding a QpinRejectedException deep in a
 * cause chain.
 */
package bt.signer.crypto;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import org.bouncycastle.operator.ContentSigner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signs on a SoftHSM2 token made for the run: SOFTHSM2_CONF (set by the build) names the
 * configuration file that this test writes before the PKCS#11 library is loaded.
 */
class Pkcs11SignerBuilderTest {

    private static final String ALIAS = "signer";
    private static final char[] PIN = "1234".toCharArray();
    /**
     * Set once by makeToken and shared by all tests, along with the token's login state, in
     * whatever order the tests run.
     */
    private static Provider provider;

    /**
     * Merges stderr into stdout and reads all output before waiting, so the child can't stall on a
     * full pipe. A non-zero exit throws with that output.
     */
    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
    }

    @BeforeAll
    static void makeToken() throws Exception {
        // Path.of throws NullPointerException when SOFTHSM2_CONF is unset. The token directory and
        // pkcs11.cfg are placed beside the configuration file.
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        Path tokens = conf.resolveSibling("tokens");
        Files.createDirectories(tokens);
        // Earlier tokens are deleted so the one token made below is the only one, in the slot that
        // slotListIndex = 0 selects.
        for (File old : tokens.toFile().listFiles()) {
            run("rm", "-rf", old.getPath());
        }
        // Written before softhsm2-util or the provider load the library, since both read the file
        // that SOFTHSM2_CONF names.
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        Path cfg = conf.resolveSibling("pkcs11.cfg");
        Files.writeString(cfg, "name = BtTest\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");
        // The user PIN must equal PIN and the keytool store password below.
        run("softhsm2-util", "--init-token", "--free", "--label", "bt-test", "--pin", "1234", "--so-pin", "5678");
        // keytool runs in its own JVM and creates the key pair and a self-signed certificate under
        // ALIAS on the token, which verifies reads later.
        run("keytool", "-genkeypair", "-keystore", "NONE", "-storetype", "PKCS11",
                "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", cfg.toString(),
                "-storepass", "1234", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=BT Test", "-validity", "30");
        // configure returns a provider bound to this cfg, named SunPKCS11-BtTest after its name
        // line. Adding it to Security lets build find it by that name.
        provider = Security.getProvider("SunPKCS11").configure(cfg.toString());
        Security.addProvider(provider);
    }

    private static boolean verifies(ContentSigner signer, byte[] data) throws Exception {
        signer.getOutputStream().write(data);
        byte[] signature = signer.getSignature();
        KeyStore ks = KeyStore.getInstance("PKCS11", provider);
        ks.load(null, PIN);
        Certificate cert = ks.getCertificate(ALIAS);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    void signaturesFromTheTokenVerify() throws Exception {
        ContentSigner signer = Pkcs11SignerBuilder.build("SHA256withRSA", provider.getName(), ALIAS, PIN);
        assertTrue(verifies(signer, "first document".getBytes(StandardCharsets.UTF_8)));
        // The same ContentSigner signs a second time, so it must still work after getSignature.
        assertTrue(verifies(signer, "second document".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void wrongPinFailsInBuild() throws Exception {
        ((AuthProvider) provider).logout();
        KeyStoreException e = assertThrows(KeyStoreException.class,
                () -> Pkcs11SignerBuilder.build("SHA256withRSA", provider.getName(), ALIAS, "0000".toCharArray()));
        boolean pinIncorrect = false;
        // The PKCS#11 error code may sit at any depth, so every cause is checked. String.valueOf
        // turns a null message into "null" instead of failing.
        for (Throwable cur = e; cur != null; cur = cur.getCause()) {
            pinIncorrect |= String.valueOf(cur.getMessage()).contains("CKR_PIN_INCORRECT");
        }
        assertTrue(pinIncorrect);
    }

    @Test
    void aliasWithoutKeyAndUnknownProviderAreRefused() {
        // build must reject an alias with no key on the token and a provider name that was never
        // registered, each with its own exception type.
        assertThrows(UnrecoverableKeyException.class,
                () -> Pkcs11SignerBuilder.build("SHA256withRSA", provider.getName(), "no-such-key", PIN));
        assertThrows(NoSuchProviderException.class,
                () -> Pkcs11SignerBuilder.build("SHA256withRSA", "SunPKCS11-Missing", ALIAS, PIN));
    }

    @Test
    void qpinRejectionIsFoundDeepInCauseChain() {
        // Built by hand and nested two causes deep, so findQpinRejected must walk the chain and
        // return this very instance, and null when no cause is one.
        Pkcs11SignerBuilder.QpinRejectedException qpin = new Pkcs11SignerBuilder.QpinRejectedException("CKR_PIN_INCORRECT", false);
        Exception chain = new RuntimeException("sign failed", new IllegalStateException("retry", qpin));
        assertSame(qpin, Pkcs11SignerBuilder.findQpinRejected(chain));
        assertNull(Pkcs11SignerBuilder.findQpinRejected(new RuntimeException("other", new IllegalStateException())));
    }
}
