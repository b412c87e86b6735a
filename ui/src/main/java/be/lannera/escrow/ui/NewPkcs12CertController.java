/*
 * Backs the certificate page of the new PKCS#12 wizard by exposing the raw text of the name and
 * validity fields and registering their input checks on the wizard's shared ValidationSupport.
 */
package be.lannera.escrow.ui;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class NewPkcs12CertController implements ValidationController {

	@FXML
	private TextField nameTextField;

	@FXML
	private TextField validityTextField;

	/**
	 * Both getters return the field text unparsed; validity stays a String even though a check
	 * tests it as an integer.
	 */
	public String getName() {
		return this.nameTextField.getText();
	}

	public String getValidity() {
		return this.validityTextField.getText();
	}

	@Override
	public void initValidationSupport(ValidationSupport validationSupport) {
		// A control keeps only the last validator registered for it, so both checks go in one.
		validationSupport.registerValidator(nameTextField, true, Validator.combine(
				Validator.createEmptyValidator("Should not be empty!"),
				Validator.createPredicateValidator(new X500NameValuePredicate(), "No X500 name.")));
		validationSupport.registerValidator(validityTextField, Validator
				.createEmptyValidator("Should not be empty!"));
		validationSupport.registerValidator(validityTextField, true,
				Validator.createPredicateValidator(
						new IntegerValuePredicate(),
						"Should be an integer!"));
	}
}
