/*
 * Holds the path of the p7c identity file to read, chosen with an open dialog or typed.
 * ImportIdentityRunnable and ImportIdentityIssuerRunnable both read it through getPKCS7File.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ImportIdentityFileController implements ValidationController {

    @FXML
    private TextField fileTextField;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open p7c identity file");
        // The open dialog only accepts an existing file, though a typed path is not checked.
        File file = fileChooser.showOpenDialog(this.stage);
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getPKCS7File() {
        // An empty field yields a File with an empty path, which the empty-field validator is
        // there to prevent.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField, Validator.createEmptyValidator("Missing file."));
    }
}
