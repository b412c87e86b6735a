/*
 * Decryption wizard page for a PKCS#12 file. The user browses to the file and types its password,
 * and DecryptPkcs12Runnable reads both through getFile and getPassword. Both fields are registered
 * as required and non-empty, so an empty password cannot pass validation. setNext stores the pane
 * shown afterwards.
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

public class DecryptPkcs12Controller implements WizardFlowController, ValidationController {

    @FXML
    private TextField fileTextField;

    @FXML
    private PasswordField passwordField;

    private Stage stage;

    private ValidationFlowWizardPane next;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open PKCS#12");
        File file = fileChooser.showOpenDialog(this.stage);
        if (null == file) {
            // Cancelling the dialog clears any earlier path.
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public String getFile() {
        // Unlike the other pages, this returns the path as a String, and DecryptPkcs12Runnable
        // wraps it in a File.
        return this.fileTextField.getText();
    }

    public String getPassword() {
        // Returns the field's current text, read at call time.
        return this.passwordField.getText();
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField, true,
                Validator.createEmptyValidator("Should not be empty!"));
        validationSupport.registerValidator(this.passwordField, true,
                Validator.createEmptyValidator("Should not be empty!"));
    }

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }
}
