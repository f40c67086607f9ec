/*
 * Command-line demo that configures a SunPKCS11 provider from the config file in args[0] and signs
 * the bytes of the file in args[3] through the ContentSigner from Pkcs11SignerBuilder. It then
 * loads the token's key store with the same PIN, fetches the certificate under the alias, and
 * verifies the signature in software.
 */
package bt.signer.crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;

import org.bouncycastle.operator.ContentSigner;

/**
 * Example of {@link Pkcs11SignerBuilder}: signs a file with a key on a PKCS#11 token and verifies
 * the signature with the token's certificate.
 *
 * <p>Usage: {@code Pkcs11SignExample <SunPKCS11 config> <alias> <PIN> <file> [signature algorithm, default SHA256withRSA]}</p>
 */
public final class Pkcs11SignExample {

    private Pkcs11SignExample() {}

    public static void main(String[] args) throws Exception {
        Provider provider = Security.getProvider("SunPKCS11").configure(args[0]);
        Security.addProvider(provider);
        char[] pin = args[2].toCharArray();
        String sigAlg = args.length > 4 ? args[4] : "SHA256withRSA";

        byte[] data = Files.readAllBytes(Path.of(args[3]));
        ContentSigner signer = Pkcs11SignerBuilder.build(sigAlg, provider.getName(), args[1], pin);
        // All the data is written before getSignature, which signs everything written to the
        // signer's stream so far.
        signer.getOutputStream().write(data);
        byte[] signature = signer.getSignature();

        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        // A PKCS#11 key store is loaded with a null stream; the PIN logs in to the token.
        keyStore.load(null, pin);
        Certificate cert = keyStore.getCertificate(args[1]);
        Signature verifier = Signature.getInstance(sigAlg);
        verifier.initVerify(cert);
        verifier.update(data);
        System.out.println(sigAlg + " signature of " + args[3] + " (" + signature.length + " bytes) verifies: "
                + verifier.verify(signature));
    }
}
