/*
 * Drives the Encrypt and Decrypt wizards end to end with the FxTestSupport helpers, filling pages
 * and pressing Next as a user would. Recipients' certificates are read from PKCS#12 keystores
 * through SoftToken. The encrypt wizard writes a container, and the decrypt wizard restores files
 * into a directory that assertSameFiles compares byte for byte with the inputs. The static page
 * helpers are shared with IdentityTest. Each leaves a wizard on the page whose Next does the work,
 * so the caller decides whether that Next should succeed or fail.
 */
package be.lannera.escrow.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.stage.Window;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

import be.lannera.escrow.CryptoEscrow;
import be.lannera.escrow.SoftToken;

class EscrowTest extends FxTestSupport {

    /**
     * Two inputs, a short UTF-8 text and 100000 zero bytes, written afresh into the test's
     * temporary directory on each call.
     */
    private File[] inputs() throws Exception {
        return new File[] { write("one.txt", "first file".getBytes(StandardCharsets.UTF_8)),
                write("two.bin", new byte[100000]) };
    }

    static X509Certificate certificateOf(File keystore, String password) throws Exception {
        SoftToken softToken = new SoftToken(keystore);
        softToken.load(password);
        return softToken.getCertificate();
    }

    /**
     * Sets the list's items directly on the JavaFX thread, without going through the page's other
     * controls.
     */
    private static <T> void setItems(String id, List<T> items) throws Exception {
        ListView<T> listView = field(id);
        fx(() -> {
            listView.setItems(FXCollections.observableList(items));
            return null;
        });
    }

    /** Goes through the encrypt wizard up to its target page, whose Next encrypts. */
    static void encryptPages(List<File> files, List<X509Certificate> recipients, File target) throws Exception {
        openWizard("Encrypt");
        next();
        setItems("filesListView", files);
        next();
        setItems("certificatesListView", recipients);
        next();
        set("fileTextField", target.getPath());
    }

    /** Goes through the decrypt wizard up to its token page, choosing the token type. */
    static void decryptPages(File container, File directory, String tokenType) throws Exception {
        // After the container path, Next loads the container. Two more presses pass the file list
        // and recipient list pages to reach the output directory page, and the page after that
        // picks the token type.
        openWizard("Decrypt");
        next();
        set("fileTextField", container.getPath());
        next();
        next();
        next();
        set("fileTextField", directory.getPath());
        next();
        RadioButton radioButton = field(tokenType);
        fx(() -> {
            radioButton.setSelected(true);
            return null;
        });
        next();
    }

    /**
     * Leaves the wizard on the PKCS#12 page with the keystore path and password filled in; the
     * caller's Next decrypts.
     */
    static void decryptPkcs12Pages(File container, File directory, File keystore, String password) throws Exception {
        decryptPages(container, directory, "pkcs12RadioButton");
        set("fileTextField", keystore.getPath());
        set("passwordField", password);
    }

    /**
     * Only the inputs are checked, each against the file of the same name in the directory, so
     * extra files there go unnoticed.
     */
    static void assertSameFiles(File[] inputs, File directory) throws Exception {
        for (File input : inputs) {
            assertArrayEquals(Files.readAllBytes(input.toPath()),
                    Files.readAllBytes(new File(directory, input.getName()).toPath()), input.getName());
        }
    }

    @Test
    void encryptForTwoRecipientsAndDecryptWithEachPkcs12() throws Exception {
        File alice = Pkcs12KeystoreTest.newKeystore(this, "Alice", "alicepw");
        File bob = Pkcs12KeystoreTest.newKeystore(this, "Bob", "bobpw");
        File[] inputs = inputs();
        File container = file("escrow.ocf");
        encryptPages(List.of(inputs), List.of(certificateOf(alice, "alicepw"), certificateOf(bob, "bobpw")), container);
        // Next on the target page writes the container, and Finish closes the wizard.
        next();
        finish();

        try (ZipFile zip = new ZipFile(container)) {
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName())
                    .collect(Collectors.toList());
            // The inputs come first under their own names, and the manifest comes last.
            assertEquals(List.of("one.txt", "two.bin", "META-INF/encryption.xml"), names);
            String manifest = new String(zip.getInputStream(zip.getEntry("META-INF/encryption.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // Counts occurrences of EncryptedKey followed by a space, which leaves closing tags
            // out. Two recipients split the text into three pieces, which gives 2.
            assertEquals(2, manifest.split("EncryptedKey ").length - 1, manifest);
        }

        openWizard("Decrypt");
        next();
        set("fileTextField", container.getPath());
        next();
        // back to the container page and on again: the file list comes next once more
        previous();
        next();
        assertEquals(List.of("one.txt", "two.bin"), ((ListView<String>) field("filesListView")).getItems());
        next();
        List<String> recipients = ((ListView<X509Certificate>) field("certificatesListView")).getItems().stream()
                .map(c -> c.getSubjectX500Principal().getName()).collect(Collectors.toList());
        // Recipients are listed by subject name, in the order they were given to encryptPages.
        assertEquals(List.of("CN=Alice", "CN=Bob"), recipients);

        // Each recipient decrypts the same container into a new directory named after its keystore
        // file, so one pass's output cannot satisfy the next pass's check.
        for (String[] keystore : new String[][] { { alice.getPath(), "alicepw" }, { bob.getPath(), "bobpw" } }) {
            File out = Files.createDirectory(dir.resolve("out-" + new File(keystore[0]).getName())).toFile();
            // Each pass opens a further main window and wizard. Earlier ones stay open until
            // closeWindows runs after the test.
            decryptPkcs12Pages(container, out, new File(keystore[0]), keystore[1]);
            next();
            finish();
            assertSameFiles(inputs, out);
        }

        // the core's decrypt call that leaves the OAEP unwrap to the XML security library
        SoftToken softToken = new SoftToken(alice);
        softToken.load("alicepw");
        File out = Files.createDirectory(dir.resolve("out-default")).toFile();
        // Decrypts through CryptoEscrow directly, with no wizard involved.
        new CryptoEscrow().decrypt(container, softToken.getPrivateKey(), softToken.getCertificate(), out);
        assertSameFiles(inputs, out);
    }

    @Test
    void decryptWithAKeyThatIsNoRecipientFails() throws Exception {
        File alice = Pkcs12KeystoreTest.newKeystore(this, "Alice", "alicepw");
        File eve = Pkcs12KeystoreTest.newKeystore(this, "Eve", "evepw");
        File container = file("escrow.ocf");
        encryptPages(List.of(inputs()), List.of(certificateOf(alice, "alicepw")), container);
        next();
        // Eve's keystore holds a valid key, but the container was encrypted only for Alice.
        decryptPkcs12Pages(container, dir.toFile(), eve, "evepw");
        assertEquals("error decrypting: no EncryptedKey element matches", nextFails());
    }

    @Test
    void aFileThatIsNoOcfContainerFailsToLoad() throws Exception {
        openWizard("Decrypt");
        next();
        set("fileTextField", write("plain.txt", "no zip".getBytes(StandardCharsets.UTF_8)).getPath());
        // A plain text file is not a ZIP, so the container page's Next fails to load it.
        assertTrue(nextFails().startsWith("OCF error"));
    }

    @Test
    void recipientsWithoutKeyEnciphermentOrUnder2048BitsAreRefused() throws Exception {
        KeyPair small = rsa(1024);
        KeyPair signing = rsa(2048);
        // These line up with messages by index. A 1024-bit key with keyEncipherment fails on size;
        // a 2048-bit key allowing only digitalSignature fails on key usage.
        X509Certificate[] refused = {
                certificate("CN=Small", small.getPublic(), "CN=Small", small.getPrivate(), false,
                        KeyUsage.keyEncipherment),
                certificate("CN=Signing", signing.getPublic(), "CN=Signing", signing.getPrivate(), false,
                        KeyUsage.digitalSignature) };
        String[] messages = { "insufficient key size: 1024", "missing KeyEncipherment KeyUsage flag" };
        for (int idx = 0; idx < refused.length; idx++) {
            // Each case gets a new wizard and its own target file, and the encrypting Next is
            // expected to fail.
            encryptPages(List.of(inputs()), List.of(refused[idx]), file("refused" + idx + ".ocf"));
            assertEquals("encryption failed: " + messages[idx], nextFails());
        }
    }

    @Test
    void decryptWithAPkcs11Token() throws Exception {
        File alice = Pkcs12KeystoreTest.newKeystore(this, "Alice", "alicepw");
        File[] inputs = inputs();
        File container = file("escrow.ocf");
        encryptPages(List.of(inputs), List.of(certificateOf(alice, "alicepw")), container);
        next();
        // The PIN given here, 1234, is the one answerPin types later.
        SoftHsm.importKeystore(this, alice, "alicepw", "1234");

        decryptPages(container, dir.toFile(), "pkcs11RadioButton");
        set("fileTextField", SoftHsm.LIBRARY);
        set("slotTextField", "0");
        // Started before next, because next blocks the test thread until the fired action returns,
        // and the PIN dialog has to be answered while that action runs.
        Thread pinAnswer = new Thread(() -> answerPin("1234"));
        pinAnswer.start();
        next();
        // join waits for the answering thread to end, whether or not it found the dialog, before
        // the output is compared.
        pinAnswer.join();
        assertSameFiles(inputs, dir.toFile());
    }

    /** Waits for JavaFXCallbackHandler's PIN dialog, types the PIN and presses OK. */
    private static void answerPin(String pin) {
        // Polls every 100 ms for up to 100 tries, about ten seconds. If no dialog was answered by
        // then, it returns quietly.
        try {
            for (int tries = 0; tries < 100; tries++) {
                Thread.sleep(100);
                boolean answered = fx(() -> {
                    for (Window window : Window.getWindows()) {
                        DialogPane pane = (DialogPane) window.getScene().getRoot().lookup(".dialog-pane");
                        if (null != pane && "PIN code".equals(pane.getHeaderText())) {
                            ((PasswordField) pane.lookup(".password-field")).setText(pin);
                            Button ok = (Button) pane.lookupButton(ButtonType.OK);
                            // While OK is still disabled, this poll returns false and the next one
                            // tries again 100 ms later.
                            if (!ok.isDisabled()) {
                                ok.fire();
                                return true;
                            }
                        }
                    }
                    return false;
                });
                if (answered) {
                    return;
                }
            }
        } catch (Exception e) {
            // Wraps an interruption or a failure from fx. The exception ends only this thread, not
            // the test.
            throw new IllegalStateException(e);
        }
    }
}
