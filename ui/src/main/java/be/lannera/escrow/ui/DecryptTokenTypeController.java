/*
 * Decryption wizard page where a radio button chooses between a PKCS#12 file and a PKCS#11 token,
 * and getNext returns the matching pane stored through setNext.
 */
package be.lannera.escrow.ui;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class DecryptTokenTypeController implements WizardFlowController, ValidationController {

    @FXML
    private RadioButton pkcs12RadioButton;

    @FXML
    private RadioButton pkcs11RadioButton;

    private ValidationFlowWizardPane pkcs12Pane;

    private ValidationFlowWizardPane pkcs11Pane;

    /**
     * Parameter order is the PKCS#12 pane first, then the PKCS#11 pane.
     */
    public void setNext(ValidationFlowWizardPane pkcs12Pane, ValidationFlowWizardPane pkcs11Pane) {
        this.pkcs11Pane = pkcs11Pane;
        this.pkcs12Pane = pkcs12Pane;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        // Any state other than PKCS#12 being selected, including neither button being selected,
        // leads to the PKCS#11 pane.
        if (this.pkcs12RadioButton.isSelected()) {
            return this.pkcs12Pane;
        }
        return this.pkcs11Pane;
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        Validator<Toggle> validator = Validator.createPredicateValidator(new ToggleGroupPredicate(),
                "Select a token type.");
        // The validator is registered on the PKCS#12 button only, and ToggleGroupPredicate does
        // the check.
        validationSupport.registerValidator(this.pkcs12RadioButton, validator);
    }
}
