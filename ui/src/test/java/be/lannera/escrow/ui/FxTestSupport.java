/*
 * Shared base for the UI tests. It starts the JavaFX platform once and runs each UI step as a task
 * on the JavaFX thread through fx, waiting for the result. Controls and wizard buttons are found
 * by CSS lookup on a wizard page. Tests call openWizard, then set, next, previous and finish in a
 * user's order, and failures inside these steps come back as ExecutionException. After each test
 * every window is hidden. It also builds RSA keys and X.509 certificates for recipients and
 * chains.
 */
package be.lannera.escrow.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs test code on the JavaFX thread, goes through the program's wizards as a user would, and
 * makes test certificates.
 */
abstract class FxTestSupport {

    /**
     * JUnit gives each test a fresh temporary directory here, and file and write resolve names
     * against it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Without this, hiding the last window in closeWindows would let JavaFX exit, and later
        // tests could no longer run UI tasks.
        Platform.setImplicitExit(false);
    }

    /**
     * Must not be called from the JavaFX thread, because that thread would wait on its own queued
     * task until the 60-second timeout. An exception thrown by the callable comes back wrapped in
     * ExecutionException, and a task that has not finished in time gives TimeoutException.
     */
    static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // Copied first because hiding a window removes it from the live list being iterated.
            for (Window window : List.copyOf(Window.getWindows())) {
                window.hide();
            }
            return null;
        });
    }

    /** Starts the program's main window, as Main does. */
    static Stage startMain() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }

    static List<MenuItem> menuItems(Stage stage) {
        // Expects a BorderPane root with the menu bar on top, and flattens the items of every menu
        // into one list.
        MenuBar menuBar = (MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop();
        return menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream()).collect(Collectors.toList());
    }

    /** Opens a wizard from the main window's menu, as a user would; it shows until it is closed. */
    static void openWizard(String menuItem) throws Exception {
        Stage stage = startMain();
        fx(() -> {
            // Matches by text prefix and takes the first match; get throws if no item matches.
            MenuItem item = menuItems(stage).stream().filter(i -> i.getText().startsWith(menuItem)).findFirst().get();
            // Fired in a later event instead of inside this task, so fx returns even if firing the
            // item returns only once the wizard closes.
            Platform.runLater(item::fire);
            return null;
        });
    }

    /** The control with this fx:id on the open wizard page. */
    @SuppressWarnings("unchecked")
    static <T> T field(String id) throws Exception {
        // lookup gives null when no node on the page has this id. The cast to T is unchecked, so a
        // wrong type fails only where the caller uses the result.
        return (T) fx(() -> wizardPage().lookup("#" + id));
    }

    private static Node wizardPage() {
        List<Window> windows = Window.getWindows();
        // Walks the window list from its end backwards and takes the first window holding a wizard
        // pane. It must run on the JavaFX thread.
        for (int idx = windows.size() - 1; idx >= 0; idx--) {
            Node page = windows.get(idx).getScene().getRoot().lookup(".wizard-pane");
            if (null != page) {
                return page;
            }
        }
        throw new IllegalStateException("no wizard open");
    }

    private static Button wizardButton(String text) {
        // Casts each node with the button style class to Button and matches it by text prefix; get
        // throws when none matches.
        return wizardPage().lookupAll(".button").stream().map(node -> (Button) node)
                .filter(button -> button.getText().startsWith(text)).findFirst().get();
    }

    static void set(String id, String text) throws Exception {
        TextInputControl control = field(id);
        fx(() -> {
            control.setText(text);
            return null;
        });
    }

    static boolean nextDisabled() throws Exception {
        return fx(() -> wizardButton("Next").isDisabled());
    }

    /** Presses Next, which runs the page's action; an action's error comes out as the cause. */
    static void next() throws Exception {
        fx(() -> {
            Button next = wizardButton("Next");
            // A disabled Next fails here as an assertion error instead of firing to no effect.
            assertFalse(next.isDisabled(), "Next is disabled");
            next.fire();
            return null;
        });
    }

    static void previous() throws Exception {
        fx(() -> {
            wizardButton("Previous").fire();
            return null;
        });
    }

    static void finish() throws Exception {
        fx(() -> {
            wizardButton("Finish").fire();
            return null;
        });
    }

    /** The message of the error that Next showed. */
    static String nextFails() {
        ExecutionException e = assertThrows(ExecutionException.class, FxTestSupport::next);
        // Takes the cause's cause. The ExecutionException from fx wraps the error the page's
        // action threw, and that error wraps the one whose message is returned.
        return e.getCause().getCause().getMessage();
    }

    /**
     * Only builds the path; no file is created.
     */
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
        return certificate(subject, publicKey, issuer, issuerKey, ca, keyUsage, "SHA512withRSA");
    }

    static X509Certificate certificate(String subject, PublicKey publicKey, String issuer, PrivateKey issuerKey,
            boolean ca, Integer keyUsage, String signatureAlgorithm) throws Exception {
        Date now = new Date();
        // The serial is the current time in milliseconds. Validity runs from one minute before now
        // to 86,400,000 ms, one day, after it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000),
                new X500Name(subject), publicKey);
        if (ca) {
            // Both extensions, when added, are marked critical.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (null != keyUsage) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(issuerKey)));
    }
}
