package be.lannera.escrow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.controlsfx.validation.ValidationSupport;
import org.junit.jupiter.api.Test;

class Pkcs12KeystoreTest extends FxTestSupport {

    /** Fills the new keystore wizard's pages as a user would and returns them: keysize, cert, keystore. */
    private static List<FXMLLoader> newKeystorePages(String name, String validity, File file, String password,
            String password2) throws Exception {
        FXMLLoader keysize = load("new-pkcs12-keysize");
        FXMLLoader cert = load("new-pkcs12-cert");
        FXMLLoader keystore = load("new-pkcs12-keystore");
        fx(() -> {
            ((RadioButton) node(keysize, "bit2048RadioButton")).setSelected(true);
            ((TextField) node(cert, "nameTextField")).setText(name);
            ((TextField) node(cert, "validityTextField")).setText(validity);
            ((TextField) node(keystore, "fileTextField")).setText(file.getPath());
            ((TextField) node(keystore, "passwordField")).setText(password);
            ((TextField) node(keystore, "password2Field")).setText(password2);
            return null;
        });
        return List.of(keysize, cert, keystore);
    }

    static File newKeystore(FxTestSupport test, String name, String password) throws Exception {
        File file = test.file(name + ".p12");
        List<FXMLLoader> pages = newKeystorePages("CN=" + name, "30",
                file, password, password);
        fx(() -> {
            new NewPkcs12Runnable(pages.get(1).getController(), pages.get(2).getController(),
                    pages.get(0).getController()).run();
            return null;
        });
        return file;
    }

    @Test
    void newKeystoreHoldsOneKeyWithItsSelfSignedCertificate() throws Exception {
        File file = newKeystore(this, "Alice", "secret");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(file), "secret".toCharArray());
        List<String> aliases = Collections.list(keyStore.aliases());
        assertEquals(1, aliases.size());
        assertTrue(keyStore.isKeyEntry(aliases.get(0)));
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(aliases.get(0));
        assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
        assertEquals("CN=Alice", certificate.getSubjectX500Principal().getName());
        assertEquals(certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal());
        assertEquals("SHA512withRSA", certificate.getSigAlgName());
        assertTrue(certificate.getKeyUsage()[2], "keyEncipherment");
        certificate.verify(certificate.getPublicKey());
        long days = (certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime()) / 86400000;
        assertEquals(30, days);
    }

    @Test
    void nextStaysDisabledUntilEveryFieldIsValid() throws Exception {
        List<FXMLLoader> pages = newKeystorePages("CN=Alice", "30", file("a.p12"), "secret", "other");
        ValidationSupport validationSupport = new ValidationSupport();
        fx(() -> {
            for (FXMLLoader page : pages) {
                ((ValidationController) page.getController()).initValidationSupport(validationSupport);
            }
            return null;
        });
        assertTrue(fx(validationSupport::isInvalid), "passwords differ");
        String[][] cases = { { "password2Field", "secret", "false" }, { "validityTextField", "30 days", "true" },
                { "validityTextField", "30", "false" }, { "nameTextField", "Alice", "true" }, { "nameTextField", "", "true" },
                { "nameTextField", "CN=Alice", "false" }, { "passwordField", "", "true" } };
        for (String[] change : cases) {
            FXMLLoader page = pages.stream().filter(p -> null != node(p, change[0])).findFirst().get();
            fx(() -> {
                ((TextField) node(page, change[0])).setText(change[1]);
                return null;
            });
            assertEquals(Boolean.valueOf(change[2]), fx(validationSupport::isInvalid), change[0] + "=" + change[1]);
        }
    }

    private FXMLLoader[] inspect(File file, String password) throws Exception {
        FXMLLoader keystore = load("inspect-pkcs12-keystore");
        FXMLLoader certs = load("inspect-pkcs12-certs");
        fx(() -> {
            ((TextField) node(keystore, "fileTextField")).setText(file.getPath());
            ((TextField) node(keystore, "passwordField")).setText(password);
            new InspectPkcs12Runnable(keystore.getController(), certs.getController()).run();
            return null;
        });
        return new FXMLLoader[] { keystore, certs };
    }

    @Test
    void inspectListsTheKeystoreCertificate() throws Exception {
        File file = newKeystore(this, "Bob", "secret");
        FXMLLoader certs = inspect(file, "secret")[1];
        List<String> labels = fx(() -> {
            Parent root = certs.getRoot();
            new Scene(root);
            root.resize(800, 400);
            root.applyCss();
            root.layout();
            return root.lookupAll(".label").stream().map(label -> ((Label) label).getText())
                    .collect(Collectors.toList());
        });
        ListView<X509Certificate> listView = node(certs, "certificatesListView");
        assertEquals(1, listView.getItems().size());
        assertTrue(labels.contains("CN=Bob"), labels.toString());
        assertTrue(labels.contains("Issuer: CN=Bob"), labels.toString());
        assertTrue(labels.contains("Key size: 2048 bit"), labels.toString());
        assertTrue(labels.stream().anyMatch(label -> label.matches("Fingerprint: [0-9a-f]{40}")), labels.toString());
    }

    @Test
    void inspectWithAWrongPasswordFails() throws Exception {
        File file = newKeystore(this, "Carol", "secret");
        Exception e = assertThrows(Exception.class, () -> inspect(file, "wrong"));
        assertTrue(e.getCause().getMessage().startsWith("error loading PKCS12"), e.getCause().getMessage());
    }
}
