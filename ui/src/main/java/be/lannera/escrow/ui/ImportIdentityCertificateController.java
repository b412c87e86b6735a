/*
 * Holds the path where the imported encryption certificate will be saved, chosen with a save
 * dialog or typed. ImportIdentityRunnable reads it through getCertificateFile as the destination
 * for the certificate bytes.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ImportIdentityCertificateController implements ValidationController {

    @FXML
    private TextField fileTextField;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save certificate");
        File file = fileChooser.showSaveDialog(this.stage);
        // Cancelling the dialog clears the field, which the empty-field validator then flags.
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getCertificateFile() {
        // The text is turned into a File unchecked, so it is only a usable path once the validator
        // has passed.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField, Validator.createEmptyValidator("Missing file."));
    }
}
