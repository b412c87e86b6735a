/*
 * Answers JAAS password callbacks with a PIN typed into a modal JavaFX dialog. handle walks the
 * callbacks and shows the dialog once for each PasswordCallback, and other callback types are
 * passed over without an error. The OK button is bound to the validation state, so it stays
 * disabled while the PIN field is empty. Cancelling or closing the dialog throws a
 * RuntimeException, which propagates out of handle. Because showAndWait is used, handle has to run
 * on the JavaFX application thread.
 */
package be.lannera.escrow.ui;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXCallbackHandler implements CallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaFXCallbackHandler.class);

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        LOGGER.debug("handle");
        for (Callback callback : callbacks) {
            // Each PasswordCallback gets its own prompt, so two password callbacks in one array
            // mean two dialogs.
            if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback) callback;
                char[] pin = getPin();
                passwordCallback.setPassword(pin);
            }
        }
    }

    private char[] getPin() {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Application modality blocks input to every other window until the PIN is entered or the
        // dialog is dismissed.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("PIN code");
        dialog.setHeaderText("PIN code");
        DialogPane dialogPane = dialog.getDialogPane();
        VBox content = new VBox(10);
        content.getChildren().add(new Label("Please enter the token PIN."));
        PasswordField passwordField = new PasswordField();
        content.getChildren().add(passwordField);
        dialogPane.setContent(content);

        // validation
        ValidationSupport validationSupport = new ValidationSupport();
        // This validator drives invalidProperty, which is bound to the OK button below.
        validationSupport.registerValidator(passwordField, Validator.createEmptyValidator("missing PIN"));

        dialogPane.getButtonTypes().addAll(ButtonType.CANCEL);
        dialogPane.getButtonTypes().addAll(ButtonType.OK);
        Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
        // With this binding, OK stays disabled until at least one character is typed.
        okButton.disableProperty().bind(validationSupport.invalidProperty());

        // Focus is requested later, inside the nested event loop of showAndWait, because at this
        // point the field is not yet in a shown window.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                passwordField.requestFocus();
            }
        });

        Optional<ButtonType> result = dialog.showAndWait();
        // An empty result means the dialog closed without any button result.
        if (!result.isPresent()) {
            throw new RuntimeException("dialog closed.");
        }
        ButtonType buttonType = result.get();
        LOGGER.debug("result: {}", result.get());
        if (ButtonType.OK == buttonType) {
            // Only OK returns the PIN, and the validation binding ensures it is never empty when
            // OK is pressed.
            return passwordField.getText().toCharArray();
        } else {
            // CANCEL ends up here, and the exception propagates out of handle.
            throw new RuntimeException("dialog canceled.");
        }
    }
}
