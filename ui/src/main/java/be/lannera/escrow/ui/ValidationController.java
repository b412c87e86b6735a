/*
 * Lets a wizard page register its field validators when the page is entered.
 */
package be.lannera.escrow.ui;

import org.controlsfx.validation.ValidationSupport;

public interface ValidationController {

	void initValidationSupport(ValidationSupport validationSupport);
}
