/*
 * Page controller for choosing where the identity file is written. browse opens a save dialog and
 * puts the absolute path in the text field, and getPKCS7File returns that text as a File for
 * CreateIdentityBeIDController.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateIdentityFileController implements ValidationController {

    private Stage stage;

    @FXML
    private TextField fileTextField;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save p7c identity file");
        File file = fileChooser.showSaveDialog(this.stage);
        // A cancelled dialog empties the field, which the empty validator then reports as "Missing
        // file.".
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getPKCS7File() {
        // The file need not exist yet, since it is the target later passed to writeToFile.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField, Validator.createEmptyValidator("Missing file."));
    }
}
