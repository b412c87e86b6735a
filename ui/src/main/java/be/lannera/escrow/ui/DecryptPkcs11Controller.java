/*
 * Decryption wizard page for a PKCS#11 token. The user gives a library file and a slot number,
 * which DecryptPkcs11Runnable reads through getLibrary and getSlotIndex. Both fields are
 * registered as required and must be non-empty, and the slot field also gets a predicate validator
 * built from IntegerValuePredicate.
 */
package be.lannera.escrow.ui;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class DecryptPkcs11Controller implements WizardFlowController, ValidationController {

    @FXML
    private TextField fileTextField;

    @FXML
    private TextField slotTextField;

    private Stage stage;

    private ValidationFlowWizardPane next;

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        // The true argument marks the control as required in ControlsFX, in addition to the empty
        // check.
        validationSupport.registerValidator(this.fileTextField, true,
                Validator.createEmptyValidator("Should not be empty!"));
        validationSupport.registerValidator(this.slotTextField, true,
                Validator.createEmptyValidator("Should not be empty!"));
        validationSupport.registerValidator(this.slotTextField, true,
                Validator.createPredicateValidator(new IntegerValuePredicate(), "Should be an integer!"));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select PKCS#11 Library");
        File file = fileChooser.showOpenDialog(this.stage);
        if (null == file) {
            this.fileTextField.setText("");
        } else {
            this.fileTextField.setText(file.getAbsolutePath());
        }
    }

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }

    public int getSlotIndex() {
        // Integer.parseInt throws NumberFormatException for text such as "" or "1a" and accepts a
        // sign, e.g. "-1" gives -1; no range check is made here.
        return Integer.parseInt(this.slotTextField.getText());
    }

    public String getLibrary() {
        // Returns the raw path text, which Pkcs11Token takes as a String rather than a File.
        return this.fileTextField.getText();
    }
}
