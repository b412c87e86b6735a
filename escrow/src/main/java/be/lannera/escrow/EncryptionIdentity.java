/*
 * Builds, checks, saves and loads an encryption identity, which is a certificate list whose head
 * is a proxy certificate signed by the first certificate of a chain. createIdentity takes a
 * self-signed SHA-512/RSA certificate, validates the chain with the injected IdentityValidator,
 * and reissues the certificate's key under the chain head's name. getTrustedEncryptionCertificate
 * reverses this: it splits the list, validates the tail and checks the head against it.
 * writeToFile and loadFromFile move the list through a certs-only CMS signed-data file.
 */
package be.lannera.escrow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionIdentity {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionIdentity.class);

    /**
     * Decides whether a certificate chain is acceptable; every create and check call goes through
     * it first.
     */
    private final IdentityValidator identityValidator;

    public EncryptionIdentity(IdentityValidator identityValidator) {
        this.identityValidator = identityValidator;
    }

    /**
     * The private key must belong to certificateChain.get(0), because
     * getTrustedEncryptionCertificate later verifies the proxy with that certificate's public key.
     * Result order is proxy first, then the chain in its given order.
     */
    public List<X509Certificate> createIdentity(X509Certificate encryptionCertificate, PrivateKey privateKey,
            List<X509Certificate> certificateChain)
            throws Exception {
        checkSelfSigned(encryptionCertificate);
        this.identityValidator.validate(certificateChain);
        List<X509Certificate> result = new LinkedList<>();
        X509Certificate proxyCertificate = generateProxyCertificate(encryptionCertificate, privateKey,
                certificateChain.get(0));
        result.add(proxyCertificate);
        for (X509Certificate trustedCertificate : certificateChain) {
            result.add(trustedCertificate);
        }
        return result;
    }

    /**
     * Verifying with the certificate's own public key proves it was self-signed; the subject and
     * issuer checks then reject a certificate that verifies but names a different issuer.
     */
    private void checkSelfSigned(X509Certificate certificate) throws Exception {
        certificate.verify(certificate.getPublicKey());
        String sigAlgOID = certificate.getSigAlgOID();
        LOGGER.debug("signature algo oid: {}", sigAlgOID);
        if (false == PKCSObjectIdentifiers.sha512WithRSAEncryption.getId().equals(sigAlgOID)) {
            throw new SecurityException("incorrect signature algorithm");
        }
        if (false == certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            throw new SecurityException("subject does not match issuer");
        }
    }

    /**
     * Expects the layout createIdentity returns: an empty list throws NoSuchElementException at
     * next(), and a single-element list leaves certificateChain empty, so get(0) throws after
     * validation.
     */
    public X509Certificate getTrustedEncryptionCertificate(List<X509Certificate> proxyCertificateChain)
            throws Exception {
        Iterator<X509Certificate> chainIterator = proxyCertificateChain.iterator();
        X509Certificate encryptionCertificate = chainIterator.next();
        List<X509Certificate> certificateChain = new LinkedList<>();
        while (chainIterator.hasNext()) {
            certificateChain.add(chainIterator.next());
        }

        this.identityValidator.validate(certificateChain);

        X509Certificate signingCertificate = certificateChain.get(0);

        // Proves the proxy was signed by the chain head's key; the later issuer-name check
        // separately ties the names together.
        encryptionCertificate.verify(signingCertificate.getPublicKey());

        String sigAlgOID = encryptionCertificate.getSigAlgOID();
        LOGGER.debug("signature algo oid: {}", sigAlgOID);

        if (false == PKCSObjectIdentifiers.sha512WithRSAEncryption.getId().equals(sigAlgOID)) {
            throw new SecurityException("incorrect signature algorithm");
        }

        RSAPublicKey rsaPublicKey = (RSAPublicKey) encryptionCertificate.getPublicKey();
        // The modulus bit length is the RSA key size, so a 2048-bit key passes and a 1024-bit key
        // is rejected.
        int keySize = rsaPublicKey.getModulus().bitLength();
        if (keySize < 2048) {
            throw new SecurityException("insufficient key size: " + keySize);
        }

        // The raw lookup catches a missing extension first; without it, KeyUsage.fromExtensions
        // would yield null and hasUsages would fail with a NullPointerException instead of a
        // SecurityException.
        byte[] keyUsageExtensionValue = encryptionCertificate.getExtensionValue(Extension.keyUsage.getId());
        if (null == keyUsageExtensionValue) {
            throw new SecurityException("missing KeyUsage extension");
        }

        // Re-parsing the encoding through Bouncy Castle gives typed access to the KeyUsage bits.
        X509CertificateHolder certificateHolder = new X509CertificateHolder(encryptionCertificate.getEncoded());
        KeyUsage keyUsage = KeyUsage.fromExtensions(certificateHolder.getExtensions());
        if (false == keyUsage.hasUsages(KeyUsage.keyEncipherment)) {
            throw new SecurityException("missing KeyEncipherment KeyUsage flag");
        }

        if (false == encryptionCertificate.getIssuerX500Principal()
                .equals(signingCertificate.getSubjectX500Principal())) {
            LOGGER.debug("encryption certificate issuer: {}",
                    encryptionCertificate.getIssuerX500Principal().toString());
            LOGGER.debug("signing certificate subject: {}",
                    signingCertificate.getSubjectX500Principal().toString());
            throw new SecurityException("incorrect certificate issuer");
        }
        // Runs last and throws if the current time is outside the proxy's validity, which starts
        // when createIdentity ran and ends at the signer's expiry.
        encryptionCertificate.checkValidity();

        return encryptionCertificate;
    }

    public void writeToFile(List<X509Certificate> encryptionIdentity, File file) throws Exception {
        // Writes a signed-data structure with no signers, used only as a container for the
        // certificate list; the content is left out of the output.
        CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
        signedDataGenerator.addCertificates(new JcaCertStore(encryptionIdentity));
        CMSTypedData msg = new CMSProcessableByteArray("whatever".getBytes());
        CMSSignedData signedData = signedDataGenerator.generate(msg, /* encapsulate */false);
        FileUtils.writeByteArrayToFile(file, signedData.getEncoded());
    }

    public List<X509Certificate> loadFromFile(File file) throws Exception {
        // The X.509 CertificateFactory also parses a PKCS#7 certificate set, so it can read the
        // file writeToFile produces.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certs;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            certs = certificateFactory.generateCertificates(inputStream);
        }
        List<X509Certificate> result = new LinkedList<>();
        for (Certificate cert : certs) {
            X509Certificate x509Certificate = (X509Certificate) cert;
            result.add(x509Certificate);
        }
        return result;
    }

    private X509Certificate generateProxyCertificate(X509Certificate untrustedCertificate,
            PrivateKey trustedPrivateKey, X509Certificate trustedCertificate) throws Exception {
        // The cast throws ClassCastException for a non-RSA key, so only RSA certificates can
        // become proxies.
        RSAPublicKey rsaPublicKey = (RSAPublicKey) untrustedCertificate.getPublicKey();
        int keySize = rsaPublicKey.getModulus().bitLength();
        if (keySize < 2048) {
            throw new SecurityException("insufficient key size: " + keySize);
        }

        LOGGER.debug("untrusted cert X500Principal: {}", untrustedCertificate.getSubjectX500Principal().toString());
        LOGGER.debug("trusted cert X500Principal: {}", trustedCertificate.getSubjectX500Principal().toString());
        // Subject comes from the self-signed certificate and issuer from the signer's subject;
        // this is the issuer/subject match that getTrustedEncryptionCertificate checks.
        X500Name subjectName = X500Name.getInstance(untrustedCertificate.getSubjectX500Principal().getEncoded());
        X500Name issuerName = X500Name.getInstance(trustedCertificate.getSubjectX500Principal().getEncoded());
        LOGGER.debug("untrusted cert X500Name: {}", subjectName.toString());
        LOGGER.debug("trusted cert X500Name: {}", issuerName);

        // A random 128-bit non-negative serial in the range 0 to 2^128 - 1, so reissuing the same
        // key twice gives different serials.
        BigInteger serial = new BigInteger(128, new SecureRandom());
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(untrustedCertificate.getPublicKey().getEncoded());
        Date notBefore = new Date();
        // The proxy expires with its signer, so it never outlives the certificate used to verify
        // it.
        Date notAfter = trustedCertificate.getNotAfter();
        X509v3CertificateBuilder x509v3CertificateBuilder = new X509v3CertificateBuilder(
                issuerName,
                serial,
                notBefore,
                notAfter,
                subjectName,
                publicKeyInfo);
        // Only keyEncipherment is set, which is the flag getTrustedEncryptionCertificate requires.
        x509v3CertificateBuilder.addExtension(Extension.keyUsage, /*critical*/false, new KeyUsage(KeyUsage.keyEncipherment));
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA512withRSA").build(trustedPrivateKey);
        X509CertificateHolder x509CertificateHolder = x509v3CertificateBuilder.build(contentSigner);
        byte[] encodedCertificate = x509CertificateHolder.getEncoded();

        // Converts the Bouncy Castle holder into a JCA X509Certificate so callers get the standard
        // type.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory
                .generateCertificate(new ByteArrayInputStream(encodedCertificate));

        return certificate;
    }
}
