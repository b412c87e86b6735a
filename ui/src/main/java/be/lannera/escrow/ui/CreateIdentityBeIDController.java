/*
 * Final step of identity creation. When Start is pressed, it reads the authentication certificate
 * chain and private key from a BeID card through the JCA keystore. It then loads the encryption
 * certificate chosen on the certificate page, builds an identity with EncryptionIdentity and a
 * BeIDIdentityValidator, and writes it to the file chosen on the file page. Both other page
 * controllers must be set through their setters before Start is pressed. Completion is signalled
 * through a SimpleBooleanProperty kept as the Start button's userData, which the page's validator
 * reads, so initValidationSupport must run before start.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.EncryptionIdentity;
import be.lannera.escrow.IdentityValidator;
import be.fedict.commons.eid.jca.BeIDProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.controlsfx.tools.ValueExtractor;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateIdentityBeIDController implements ValidationController, Predicate<Boolean> {

    static {
        // mark Button userData as Observable
        ValueExtractor.addObservableValueExtractor(control -> control instanceof Button,
                control -> (ObservableValue<?>) ((Button) control).getUserData());
        // Registers the provider that supplies the "BeID" keystore type used in start; this runs
        // once, when the class is loaded.
        Security.addProvider(new BeIDProvider());
    }

    /**
     * Holds the completion property set up in initValidationSupport as its userData, and its
     * disabled state keeps start from running twice at once.
     */
    @FXML
    private Button startButton;

    private CreateIdentityCertificateController createIdentityCertificateController;

    private CreateIdentityFileController createIdentityFileController;

    private Stage stage;

    public void setCreateIdentityCertificateController(
            CreateIdentityCertificateController createIdentityCertificateController) {
        this.createIdentityCertificateController = createIdentityCertificateController;
    }

    public void setCreateIdentityFileController(CreateIdentityFileController createIdentityFileController) {
        this.createIdentityFileController = createIdentityFileController;
    }

    @FXML
    private void start() throws Exception {
        // Disabled before the card work begins so a second click cannot start it again; a step that
        // fails enables it again, so that Start can be retried, e.g. once the card is inserted.
        this.startButton.setDisable(true);
        try {
            // BeID certs and private key
            Certificate[] authnCerts;
            PrivateKey authnPrivateKey;

            try {
                // The keystore type resolves to the BeID provider added in the static block, and
                // it is loaded with no stream and no password.
                KeyStore keyStore = KeyStore.getInstance("BeID");
                keyStore.load(null, null);
                authnCerts = keyStore.getCertificateChain("Authentication");
                authnPrivateKey = (PrivateKey) keyStore.getKey("Authentication", null);
            } catch (Exception e) {
                // The wrapped failure is caught by the outer catch, which re-enables Start before
                // rethrowing, and the cause stays attached.
                throw new RuntimeException(e);
            }

            // Copies the card's chain into a typed list in the keystore's order, because
            // createIdentity takes a List<X509Certificate>.
            List<X509Certificate> authnCertChain = new LinkedList<>();
            for (Certificate cert : authnCerts) {
                authnCertChain.add((X509Certificate) cert);
            }

            // Reads the path from the certificate page at the moment Start is pressed. An empty
            // field gives new File(""), so opening it fails and the outer catch re-enables Start.
            File encryptionCertificateFile = this.createIdentityCertificateController.getCertificateFile();
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate encryptionCertificate;
            try (FileInputStream inputStream = new FileInputStream(encryptionCertificateFile)) {
                encryptionCertificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            }

            // The validator is handed to EncryptionIdentity, which then receives the encryption
            // certificate together with the card's authentication key and chain.
            IdentityValidator identityValidator = new BeIDIdentityValidator();
            EncryptionIdentity encryptionIdentity = new EncryptionIdentity(identityValidator);
            List<X509Certificate> identity = encryptionIdentity.createIdentity(encryptionCertificate, authnPrivateKey,
                    authnCertChain);

            // The target path comes from the file page, and the file is written only after
            // createIdentity returned.
            File p7cFile = this.createIdentityFileController.getPKCS7File();
            encryptionIdentity.writeToFile(identity, p7cFile);

            // done
            SimpleBooleanProperty booleanProperty = (SimpleBooleanProperty) this.startButton.getUserData();
            // Setting the property to true makes test return true, so the page's validation stops
            // reporting "not yet finished".
            booleanProperty.set(true);
        } catch (Exception e) {
            // The same exception is rethrown after re-enabling, so the failure still reaches
            // whoever invoked the event handler.
            this.startButton.setDisable(false);
            throw e;
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        // A fresh property, false at first, replaces any earlier one, so returning to the page
        // resets the completion flag.
        SimpleBooleanProperty booleanProperty = new SimpleBooleanProperty();
        this.startButton.setUserData(booleanProperty);
        // Entering the page again, after Previous, starts the step anew.
        this.startButton.setDisable(false);

        // The predicate validator gets its Boolean from the userData extractor registered in the
        // static block, and it reports "not yet finished" until start sets the property to true.
        validationSupport.registerValidator(this.startButton,
                Validator.createPredicateValidator(this, "not yet finished"));
    }

    @Override
    public boolean test(Boolean buttonUserData) {
        // A missing value counts as not finished; otherwise the flag itself is the result, e.g.
        // false before start succeeds and true after.
        if (null == buttonUserData) {
            return false;
        }
        return buttonUserData;
    }
}
