/*
 * Collects the path and password of a PKCS#12 keystore as plain strings for InspectPkcs12Runnable.
 * The path comes from an open dialog or is typed. Both fields are registered as required and must
 * not be empty.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class InspectPkcs12KeystoreController implements ValidationController {

    @FXML
    private TextField fileTextField;

    @FXML
    private PasswordField passwordField;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open PKCS#12");
        File file = fileChooser.showOpenDialog(this.stage);
        if (null == file) {
            // Cancelling the dialog clears the field, which then fails the required check.
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Returns the raw text, and the caller builds the File from it.
     */
    public String getFile() {
        return this.fileTextField.getText();
    }

    public String getPassword() {
        // The password is returned as a String, as the field holds it.
        return this.passwordField.getText();
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        // The true argument marks each control as required, so ControlsFX decorates it as such on
        // top of the empty check.
        validationSupport.registerValidator(this.fileTextField, true, Validator.createEmptyValidator("Should not be empty!"));
        validationSupport.registerValidator(this.passwordField, true, Validator.createEmptyValidator("Should not be empty!"));
    }
}
