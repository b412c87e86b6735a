/*
 * Reads the key size for a new PKCS#12 keystore from two radio buttons in one toggle group, as
 * 2048 or 4096 bits. It also registers a validator that requires one of the buttons to be
 * selected.
 */
package be.lannera.escrow.ui;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewPkcs12KeysizeController implements ValidationController {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(NewPkcs12KeysizeController.class);

	@FXML
	private RadioButton bit2048RadioButton;

	@FXML
	private RadioButton bit4096RadioButton;

	@FXML
	private ToggleGroup keysize;

	@Override
	public void initValidationSupport(ValidationSupport validationSupport) {
		LOGGER.debug("initValidationSupport");
		// Creating the ToggleGroupPredicate loads its class. Its static block makes validation
		// read a radio button's value as its group's selected toggle, and this has to happen
		// before registerValidator below.
		Validator<Toggle> validator = Validator.createPredicateValidator(
				new ToggleGroupPredicate(), "Select a keysize.");
		LOGGER.debug("bit2048RadioButton: {}", null != bit2048RadioButton);
		// The validator is registered on one button only. Through the group extractor it still
		// checks whether any button of the group is selected.
		boolean result = validationSupport.registerValidator(
				bit2048RadioButton,
				validator);
		LOGGER.debug("registerValidation: {}", result);
	}

	public int getKeySize() {
		if (bit2048RadioButton.isSelected()) {
			return 2048;
		}
		// Any other state, including nothing selected, yields 4096.
		return 4096;
	}
}
