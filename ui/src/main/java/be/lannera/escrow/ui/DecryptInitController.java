/*
 * First decryption wizard step, with no inputs; it only returns the pane set through setNext, or
 * null if none was set.
 */
package be.lannera.escrow.ui;

public class DecryptInitController implements WizardFlowController {

    private ValidationFlowWizardPane next;

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }
}
