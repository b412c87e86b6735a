/*
 * Page controller for the keystore file path and for a password entered twice. browse fills in the
 * path through a save dialog. initValidationSupport makes the file and the password required and
 * makes the second password entry match the first. NewPkcs12Runnable later reads getFile and
 * getPassword to create the keystore.
 */
package be.lannera.escrow.ui;

import java.io.File;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class NewPkcs12KeystoreController implements ValidationController {

	@FXML
	private TextField fileTextField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private PasswordField password2Field;

	private Stage stage;

	/**
	 * Owner window of the save dialog shown by browse; it should be set before browse can run.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
	}

	@FXML
	private void browse() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save PKCS#12");
		File file = fileChooser.showSaveDialog(this.stage);
		// Cancelling the dialog clears the path, so the required-field validator flags the field
		// again.
		if (null == file) {
			this.fileTextField.setText("");
		} else {
			this.fileTextField.setText(file.getAbsolutePath());
		}
	}

	public String getFile() {
		return this.fileTextField.getText();
	}

	public String getPassword() {
		return this.passwordField.getText();
	}

	@Override
	public void initValidationSupport(ValidationSupport validationSupport) {
		validationSupport.registerValidator(this.fileTextField, true,
				Validator.createEmptyValidator("Should not be empty!"));
		validationSupport.registerValidator(this.passwordField, true,
				Validator.createEmptyValidator("Should not be empty!"));
		// The predicate gets the first password field. When it fails, the validator on the second
		// field reports "Not same password.".
		Predicate<String> predicate = new SamePasswordFieldPredicate(
				this.passwordField);
		validationSupport.registerValidator(this.password2Field, true,
				Validator.createPredicateValidator(predicate,
						"Not same password."));
	}
}
