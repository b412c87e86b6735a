package be.lannera.escrow.ui;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs test code on the JavaFX thread, loads the program's views and makes test certificates.
 */
abstract class FxTestSupport {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        Platform.setImplicitExit(false);
    }

    static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /** Loads a view as MainController does. */
    static FXMLLoader load(String view) throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(FxTestSupport.class.getResource("/fxml/" + view + ".fxml"));
            loader.load();
            return loader;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T node(FXMLLoader loader, String id) {
        return (T) loader.getNamespace().get(id);
    }

    File file(String name) {
        return this.dir.resolve(name).toFile();
    }

    File write(String name, byte[] content) throws Exception {
        return Files.write(this.dir.resolve(name), content).toFile();
    }

    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** A certificate valid from now for a day; a null keyUsage leaves the extension out. */
    static X509Certificate certificate(String subject, PublicKey publicKey, String issuer, PrivateKey issuerKey,
            boolean ca, Integer keyUsage) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000),
                new X500Name(subject), publicKey);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (null != keyUsage) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA512withRSA").build(issuerKey)));
    }
}
