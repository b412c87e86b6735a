/*
 * Chooses the page after the current one; null ends the wizard.
 */
package be.lannera.escrow.ui;

public interface WizardFlowController {

	ValidationFlowWizardPane getNext();
}
