package be.lannera.escrow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;

import org.junit.jupiter.api.Test;

class Pkcs12KeystoreTest extends FxTestSupport {

    /** Opens the New PKCS#12 keystore wizard and chooses 2048 bits on its key size page. */
    private static void chooseKeySize() throws Exception {
        openWizard("New PKCS#12 keystore");
        next();
        assertTrue(nextDisabled(), "no key size");
        RadioButton bit2048 = field("bit2048RadioButton");
        fx(() -> {
            bit2048.setSelected(true);
            return null;
        });
        next();
    }

    private static void assertNextDisabledAfter(String[][] changes) throws Exception {
        for (String[] change : changes) {
            set(change[0], change[1]);
            assertEquals(Boolean.valueOf(change[2]), nextDisabled(), change[0] + "=" + change[1]);
        }
    }

    /** Makes a 2048-bit keystore for CN=name through the wizard and closes it. */
    static File newKeystore(FxTestSupport test, String name, String password) throws Exception {
        File file = test.file(name + ".p12");
        chooseKeySize();
        set("nameTextField", "CN=" + name);
        set("validityTextField", "30");
        next();
        set("fileTextField", file.getPath());
        set("passwordField", password);
        set("password2Field", password);
        next();
        finish();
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
        chooseKeySize();
        assertNextDisabledAfter(new String[][] { { "nameTextField", "CN=Alice", "true" },
                { "validityTextField", "30 days", "true" }, { "validityTextField", "30", "false" },
                { "nameTextField", "Alice", "true" }, { "nameTextField", "", "true" },
                { "nameTextField", "CN=Alice", "false" } });
        next();
        assertNextDisabledAfter(new String[][] { { "fileTextField", "a.p12", "true" },
                { "password2Field", "other", "true" }, { "passwordField", "secret", "true" },
                { "password2Field", "secret", "false" }, { "fileTextField", "", "true" } });
    }

    private static void inspect(File file, String password) throws Exception {
        openWizard("Inspect PKCS#12 keystore");
        next();
        set("fileTextField", file.getPath());
        set("passwordField", password);
        next();
    }

    @Test
    void inspectListsTheKeystoreCertificate() throws Exception {
        inspect(newKeystore(this, "Bob", "secret"), "secret");
        ListView<X509Certificate> listView = field("certificatesListView");
        List<String> labels = fx(() -> listView.lookupAll(".label").stream().map(label -> ((Label) label).getText())
                .collect(Collectors.toList()));
        assertEquals(1, listView.getItems().size());
        assertTrue(labels.contains("CN=Bob"), labels.toString());
        assertTrue(labels.contains("Issuer: CN=Bob"), labels.toString());
        assertTrue(labels.contains("Key size: 2048 bit"), labels.toString());
        assertTrue(labels.stream().anyMatch(label -> label.matches("Fingerprint: [0-9a-f]{40}")), labels.toString());
    }

    @Test
    void inspectWithAWrongPasswordFailsAndTheRightOneGoesOn() throws Exception {
        File file = newKeystore(this, "Carol", "secret");
        openWizard("Inspect PKCS#12 keystore");
        next();
        set("fileTextField", file.getPath());
        set("passwordField", "wrong");
        assertTrue(nextFails().startsWith("error loading PKCS12"));
        set("passwordField", "secret");
        next();
        ListView<X509Certificate> listView = field("certificatesListView");
        assertEquals("CN=Carol", listView.getItems().get(0).getSubjectX500Principal().getName());
    }
}
