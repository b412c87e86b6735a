/*
 * Keeps one RSA key and its self-signed certificate in a password-protected PKCS#12 file.
 * generateCertificate creates the key, the certificate and the file. load reads the file back and
 * fills the key and certificate that the getters return. generateCertificate does not fill those
 * fields, so the getters return null until load has run.
 */
package be.lannera.escrow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A PKCS#12 file holding one RSA key with its self-signed certificate.
 */
public class SoftToken {

    /**
     * The alias under which generateCertificate stores the entry. load does not look for it by
     * name; it takes the first key entry it finds.
     */
    private static final String ALIAS = "escrow";

    private final File file;

    private PrivateKey privateKey;

    private X509Certificate certificate;

    public SoftToken(File file) {
        this.file = file;
    }

    /**
     * Makes an RSA key pair of keySize bits and a self-signed SHA512withRSA certificate for the
     * X.500 name, with keyEncipherment and valid for validity days from now, and writes both to the
     * file, protected by the password.
     */
    public void generateCertificate(int keySize, String name, int validity, String password) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(keySize, new SecureRandom());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        X500Name x500Name = new X500Name(name);
        Date notBefore = new Date();
        // validity is in days, so 365 puts notAfter 31,536,000,000 ms after notBefore. A negative
        // value puts notAfter before notBefore.
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(validity));
        // Issuer and subject are the same name, which makes the certificate self-signed. The
        // serial is a random non-negative number of up to 128 bits.
        JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(x500Name,
                new BigInteger(128, new SecureRandom()), notBefore, notAfter, x500Name, keyPair.getPublic());
        // The key usage extension is critical and allows only keyEncipherment.
        certificateBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA512withRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(certificateBuilder.build(contentSigner));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The same password protects the key entry and, below, the whole file, which is what load
        // relies on when it reads the key with that password.
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
        try (FileOutputStream outputStream = new FileOutputStream(this.file)) {
            keyStore.store(outputStream, password.toCharArray());
        }
    }

    /**
     * Opens the file and takes its first key entry.
     */
    public void load(String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream inputStream = new FileInputStream(this.file)) {
            keyStore.load(inputStream, password.toCharArray());
        }
        // Aliases come in the store's enumeration order, so with several key entries the one taken
        // is whichever comes first in that order. Certificate-only entries are skipped.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                this.privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                this.certificate = (X509Certificate) keyStore.getCertificate(alias);
                return;
            }
        }
        // Reached when the file holds no key entry at all, including an empty store.
        throw new SecurityException("no key entry in " + this.file.getName());
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }
}
