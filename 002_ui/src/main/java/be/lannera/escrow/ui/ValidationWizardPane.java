package be.lannera.escrow.ui;

import javafx.scene.control.Alert;
import javafx.stage.Modality;

import org.controlsfx.dialog.Wizard;
import org.controlsfx.validation.ValidationSupport;

/**
 * Wizard pane with additional validation support and exception handling.
 *
 */
public class ValidationWizardPane extends Wizard.WizardPane {

	private final ValidationSupport validationSupport;

	private final ValidationController validationController;

	private final Runnable action;

	public ValidationWizardPane(ValidationSupport validationSupport,
			ValidationController validationController, Runnable action) {
		this.validationSupport = validationSupport;
		this.validationController = validationController;
		this.action = action;
	}

	public ValidationWizardPane(ValidationSupport validationSupport,
			ValidationController validationController) {
		this(validationSupport, validationController, null);
	}

	@Override
	public void onEnteringPage(Wizard wizard) {
		super.onEnteringPage(wizard);
		// Runs on every entry, so revisiting a page registers its validators again.
		if (null != this.validationController) {
			this.validationController.initValidationSupport(validationSupport);
		}
	}

	@Override
	public void onExitingPage(Wizard wizard) {
		// The action runs before the superclass exit step; on failure that step is skipped and the
		// exception is rethrown after the alert.
		if (null != this.action) {
			try {
				this.action.run();
			} catch (Exception e) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.initModality(Modality.WINDOW_MODAL);
				alert.setTitle("Error");
				alert.setHeaderText(getHeaderText());
				alert.setContentText(e.getMessage());
				// show() does not block, so the rethrow follows at once while the alert stays
				// open.
				alert.show();
				throw new RuntimeException("wizard issue", e);
			}
		}

		super.onExitingPage(wizard);
	}
}
