/*
 * Decryption wizard page for the output directory. browse opens a directory chooser and puts its
 * absolute path into the text field, and getDirectory returns that text as a File. The field must
 * be non-empty to pass validation. The pane shown next is whatever setNext stored.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class DecryptDirectoryController implements ValidationController, WizardFlowController {

    private Stage stage;

    @FXML
    private TextField fileTextField;

    private ValidationFlowWizardPane next;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select directory");
        File file = chooser.showDialog(this.stage);
        // Cancelling clears the field, so an earlier choice is dropped and "Missing target
        // directory." appears.
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getDirectory() {
        // Both decrypt runnables read this as their output directory, rebuilt from the text on
        // each call.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField,
                Validator.createEmptyValidator("Missing target directory."));
    }

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }
}
