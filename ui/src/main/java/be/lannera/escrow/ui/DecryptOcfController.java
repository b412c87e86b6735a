/*
 * Decryption wizard page that selects the OCF container to decrypt. browse fills the text field
 * from an open dialog, getFile returns the text as a File, and validation requires the field to be
 * non-empty. setNext stores the following pane.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class DecryptOcfController implements ValidationController, WizardFlowController {

    private Stage stage;

    @FXML
    private TextField fileTextField;

    private ValidationFlowWizardPane next;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open OCF container");
        File file = fileChooser.showOpenDialog(this.stage);
        // A cancelled dialog clears the field, so an earlier choice is dropped and "Missing OCF
        // file." shows.
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getFile() {
        // DecryptPkcs11Runnable and DecryptPkcs12Runnable both take this file as the input they
        // decrypt, and it is rebuilt from the text on each call.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField, Validator.createEmptyValidator("Missing OCF file."));
    }

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }
}
