/*
 * Tests the Create identity and Import identity wizards against an eID card held in a PKCS#12
 * file. Before each test, card builds a chain from a root CA through a citizen CA to an
 * Authentication key and stores it under the alias Authentication. It then points the system
 * properties beid.card, beid.pin and beid.trust.root at the card file, its PIN and the root.
 * Create identity uses the card to turn an encryption certificate into a .p7c file. Importing that
 * file saves a certificate with the same public key, issued and signed by the Authentication key.
 * Further tests cover refusals and a retry after the card was missing.
 */
package be.lannera.escrow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import be.lannera.escrow.EncryptionIdentity;

class IdentityTest extends FxTestSupport {

    /**
     * Set by card before each test and used by the tests to build or check certificates against
     * the card's key and chain.
     */
    private KeyPair authentication;

    private X509Certificate authenticationCertificate;

    /**
     * Ordered from the end certificate through the citizen CA to the root.
     */
    private List<X509Certificate> chain;

    /** A test card: root CA, citizen CA and Authentication key, as the README makes one. */
    @BeforeEach
    void card() throws Exception {
        KeyPair root = rsa(2048);
        KeyPair citizenCa = rsa(2048);
        this.authentication = rsa(2048);
        // Both CA certificates carry basicConstraints CA and no key usage, while the
        // Authentication certificate allows only digitalSignature.
        X509Certificate rootCertificate = certificate("CN=Root CA", root.getPublic(), "CN=Root CA", root.getPrivate(),
                true, null);
        X509Certificate citizenCaCertificate = certificate("CN=Citizen CA", citizenCa.getPublic(), "CN=Root CA",
                root.getPrivate(), true, null);
        this.authenticationCertificate = certificate("CN=Alice Test,SERIALNUMBER=1", this.authentication.getPublic(),
                "CN=Citizen CA", citizenCa.getPrivate(), false, KeyUsage.digitalSignature);
        this.chain = List.of(this.authenticationCertificate, citizenCaCertificate, rootCertificate);
        KeyStore card = KeyStore.getInstance("PKCS12");
        card.load(null, null);
        // The key and the file share the PIN 1234, the same value beid.pin gives, because the
        // card's key is read with that PIN.
        card.setKeyEntry("Authentication", this.authentication.getPrivate(), "1234".toCharArray(),
                this.chain.toArray(new Certificate[0]));
        File cardFile = file("card.p12");
        try (FileOutputStream out = new FileOutputStream(cardFile)) {
            card.store(out, "1234".toCharArray());
        }
        // System properties are JVM-wide and outlive the test, so setting all three here resets
        // whatever an earlier test changed.
        System.setProperty("beid.card", cardFile.getPath());
        System.setProperty("beid.pin", "1234");
        System.setProperty("beid.trust.root", write("root.der", rootCertificate.getEncoded()).getPath());
    }

    /** Goes through the Create identity wizard up to its eID page and presses Start. */
    private void createIdentity(File encryptionCertificate, File p7c) throws Exception {
        openWizard("Create identity");
        next();
        set("fileTextField", encryptionCertificate.getPath());
        next();
        set("fileTextField", p7c.getPath());
        next();
        // On the eID page Next stays disabled until Start has succeeded.
        assertTrue(nextDisabled(), "not yet started");
        // Start is fired through fx, so an error from it reaches the caller as ExecutionException.
        Button start = field("startButton");
        fx(() -> {
            start.fire();
            return null;
        });
    }

    /** Goes through the Import identity wizard; its last Next checks the identity and saves the certificate. */
    private String importIdentity(File p7c, File certificate) throws Exception {
        openWizard("Import identity");
        next();
        set("fileTextField", p7c.getPath());
        next();
        // Read on the page that follows loading the .p7c file, before moving on to the output
        // certificate page.
        String issuer = ((Label) field("issuerLabel")).getText();
        next();
        set("fileTextField", certificate.getPath());
        next();
        finish();
        return issuer;
    }

    @Test
    void createAnIdentityImportItAndEncryptForIt() throws Exception {
        File keystore = Pkcs12KeystoreTest.newKeystore(this, "Alice", "alicepw");
        X509Certificate encryptionCertificate = EscrowTest.certificateOf(keystore, "alicepw");
        File p7c = file("alice.p7c");
        createIdentity(write("alice.der", encryptionCertificate.getEncoded()), p7c);
        assertFalse(nextDisabled(), "started");
        next();
        finish();

        File imported = file("imported.der");
        // The issuer label shows the Authentication certificate's subject in its toString form.
        assertEquals(this.authenticationCertificate.getSubjectX500Principal().toString(), importIdentity(p7c, imported));
        X509Certificate trusted = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(imported));
        // The imported certificate keeps the encryption key, names the Authentication subject as
        // issuer and verifies with the Authentication public key.
        assertEquals(encryptionCertificate.getPublicKey(), trusted.getPublicKey());
        assertEquals(this.authenticationCertificate.getSubjectX500Principal(), trusted.getIssuerX500Principal());
        trusted.verify(this.authentication.getPublic());

        File[] inputs = { write("secret.txt", "for Alice".getBytes(StandardCharsets.UTF_8)) };
        File container = file("escrow.ocf");
        // Alice's own keystore can decrypt for the imported certificate because both carry the
        // same public key.
        EscrowTest.encryptPages(List.of(inputs), List.of(trusted), container);
        next();
        File out = Files.createDirectory(dir.resolve("out")).toFile();
        EscrowTest.decryptPkcs12Pages(container, out, keystore, "alicepw");
        next();
        EscrowTest.assertSameFiles(inputs, out);
    }

    @Test
    void encryptionCertificatesThatAreNotSelfSignedSha512AreRefused() throws Exception {
        KeyPair key = rsa(2048);
        // These line up with reasons by index. The Authentication certificate is signed by the
        // citizen CA, not by its own key. The second certificate names an issuer other than its
        // subject, and the third is signed with SHA256withRSA.
        X509Certificate[] refused = { this.authenticationCertificate,
                certificate("CN=Named", key.getPublic(), "CN=Other", key.getPrivate(), false, KeyUsage.keyEncipherment),
                certificate("CN=Sha256", key.getPublic(), "CN=Sha256", key.getPrivate(), false,
                        KeyUsage.keyEncipherment, "SHA256withRSA") };
        String[] reasons = { "Signature does not match.", "subject does not match issuer",
                "incorrect signature algorithm" };
        for (int idx = 0; idx < refused.length; idx++) {
            File p7c = file("refused.p7c");
            File certificate = write("refused.der", refused[idx].getEncoded());
            // Each case must fail at Start, leave no .p7c file and keep Next disabled.
            // closeWindows clears the wizard before the next case reuses the same file names.
            ExecutionException e = assertThrows(ExecutionException.class, () -> createIdentity(certificate, p7c));
            assertEquals(reasons[idx], rootCause(e).getMessage());
            assertFalse(p7c.exists());
            assertTrue(nextDisabled());
            closeWindows();
        }
    }

    @Test
    void startCanBeRetriedOnceTheCardIsInserted() throws Exception {
        KeyPair key = rsa(2048);
        File certificate = write("bob.der", certificate("CN=Bob", key.getPublic(), "CN=Bob", key.getPrivate(), false,
                KeyUsage.keyEncipherment).getEncoded());
        File p7c = file("bob.p7c");
        // clearProperty returns the old value, which is restored below. Without beid.card the card
        // cannot be loaded, so Start fails.
        String card = System.clearProperty("beid.card");
        ExecutionException e = assertThrows(ExecutionException.class, () -> createIdentity(certificate, p7c));
        assertTrue(rootCause(e).getMessage().startsWith("no eID card present"));
        System.setProperty("beid.card", card);
        // The wizard stays on the eID page after the failure, so Start can be pressed again once
        // the card is back.
        Button start = field("startButton");
        fx(() -> {
            start.fire();
            return null;
        });
        assertTrue(p7c.exists());
        assertFalse(nextDisabled());
        // Leaving the page and coming back must enable Start again.
        previous();
        next();
        assertFalse(((Button) field("startButton")).isDisabled(), "Start again after Previous");
    }

    private static Throwable rootCause(Throwable e) {
        return null == e.getCause() ? e : rootCause(e.getCause());
    }

    private String importFails(List<X509Certificate> identity) throws Exception {
        File p7c = file("identity.p7c");
        // Writes the chain directly with EncryptionIdentity, skipping the Create identity wizard,
        // so the test controls each certificate in it.
        new EncryptionIdentity(new BeIDIdentityValidator()).writeToFile(identity, p7c);
        File certificate = file("imported.der");
        ExecutionException e = assertThrows(ExecutionException.class, () -> importIdentity(p7c, certificate));
        // A refused import must leave no output certificate behind.
        assertFalse(certificate.exists());
        return rootCause(e).getMessage();
    }

    @Test
    void importRefusesIdentitiesThatAreNotTrusted() throws Exception {
        File keystore = Pkcs12KeystoreTest.newKeystore(this, "Alice", "alicepw");
        X509Certificate encryptionCertificate = EscrowTest.certificateOf(keystore, "alicepw");
        String issuer = this.authenticationCertificate.getSubjectX500Principal().getName();
        String subject = encryptionCertificate.getSubjectX500Principal().getName();

        KeyPair other = rsa(2048);
        // Names the Authentication subject as issuer but is signed by another key, so the
        // signature check fails.
        X509Certificate notSignedByIssuer = certificate(subject, encryptionCertificate.getPublicKey(), issuer,
                other.getPrivate(), false, KeyUsage.keyEncipherment);
        assertTrue(importFails(concat(notSignedByIssuer)).contains("Signature"));

        // Properly signed by the Authentication key, but allows only digitalSignature.
        X509Certificate withoutKeyEncipherment = certificate(subject, encryptionCertificate.getPublicKey(), issuer,
                this.authentication.getPrivate(), false, KeyUsage.digitalSignature);
        assertEquals("missing KeyEncipherment KeyUsage flag", importFails(concat(withoutKeyEncipherment)));

        X509Certificate proxy = certificate(subject, encryptionCertificate.getPublicKey(), issuer,
                this.authentication.getPrivate(), false, KeyUsage.keyEncipherment);
        X509Certificate otherRoot = certificate("CN=Other Root", other.getPublic(), "CN=Other Root", other.getPrivate(),
                true, null);
        // The chain is sound here, but the trusted root now names another certificate, so path
        // validation finds no trust anchor. card resets this property before the next test.
        System.setProperty("beid.trust.root", write("other-root.der", otherRoot.getEncoded()).getPath());
        assertTrue(importFails(concat(proxy)).contains("trust anchor"));
    }

    private List<X509Certificate> concat(X509Certificate proxy) {
        // The given certificate comes first, followed by the card's chain from end certificate to
        // root.
        return List.of(proxy, this.chain.get(0), this.chain.get(1), this.chain.get(2));
    }
}
