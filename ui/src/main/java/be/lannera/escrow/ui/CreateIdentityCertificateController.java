/*
 * Page controller where the user picks the encryption certificate file. browse fills the text
 * field from an open dialog, and getCertificateFile turns the field's text into a File. The field
 * is registered with an empty validator so the page cannot pass without a path.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateIdentityCertificateController implements ValidationController {

    private Stage stage;

    @FXML
    private TextField fileTextField;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select certificate");
        File file = fileChooser.showOpenDialog(this.stage);
        // Cancelling the dialog clears the field instead of keeping the earlier path, so "Missing
        // certificate file." shows again.
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public File getCertificateFile() {
        // Builds a new File from whatever the field holds at call time, e.g. an empty field gives
        // a File with an empty path.
        return new File(this.fileTextField.getText());
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        validationSupport.registerValidator(this.fileTextField,
                Validator.createEmptyValidator("Missing certificate file."));
    }
}
