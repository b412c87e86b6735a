/*
 * Validation wizard page that also carries a WizardFlowController. WizardFlow asks that controller
 * for the page that follows this one.
 */
package be.lannera.escrow.ui;

import org.controlsfx.validation.ValidationSupport;

public class ValidationFlowWizardPane extends ValidationWizardPane {

	/**
	 * May stay null; WizardFlow.canAdvance then returns false for this page.
	 */
	private WizardFlowController controller;

	public ValidationFlowWizardPane(ValidationSupport validationSupport,
			ValidationController validationController) {
		super(validationSupport, validationController);
	}

	public ValidationFlowWizardPane(ValidationSupport validationSupport,
			ValidationController validationController, Runnable actionRunnable) {
		super(validationSupport, validationController, actionRunnable);
	}

	public void setController(WizardFlowController controller) {
		this.controller = controller;
	}

	public WizardFlowController getController() {
		return this.controller;
	}
}
