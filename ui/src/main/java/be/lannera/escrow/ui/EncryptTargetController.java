/*
 * Holds the output path for the encrypted container in a text field, filled from a save dialog or
 * typed by the user. getTargetFile reports that path as a File, and a validator flags the field
 * while it is empty.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class EncryptTargetController implements ValidationController {

    private Stage stage;

    @FXML
    private TextField fileTextField;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save OCF container");
        File file = fileChooser.showSaveDialog(this.stage);
        // Cancelling the dialog clears the field, so the empty-field validator flags it again.
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getTargetFile() {
        // The File is built from the text as it stands; whether the path exists or is writable is
        // not checked here.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField, Validator.createEmptyValidator("Missing target file."));
    }
}
