package be.lannera.escrow.ui;

import java.util.Optional;

import org.controlsfx.dialog.Wizard;

public class WizardFlow implements Wizard.Flow {

	private ValidationFlowWizardPane initPane;

	public WizardFlow(ValidationFlowWizardPane initPane) {
		this.initPane = initPane;
	}

	/**
	 * A null current page means the wizard is starting, so it begins at initPane. After that, the
	 * controller of the current page, also after Previous, picks the next page, and null ends the
	 * wizard.
	 */
	@Override
	public Optional<Wizard.WizardPane> advance(Wizard.WizardPane currentPage) {
		if (null == currentPage) {
			return Optional.of(this.initPane);
		}
		WizardFlowController controller = ((ValidationFlowWizardPane) currentPage).getController();
		ValidationFlowWizardPane newPane = controller.getNext();
		if (null == newPane) {
			return Optional.empty();
		}
		return Optional.of(newPane);
	}

	@Override
	public boolean canAdvance(Wizard.WizardPane currentPage) {
		if (null == currentPage) {
			return true;
		}
		WizardFlowController controller = ((ValidationFlowWizardPane) currentPage).getController();
		if (null == controller) {
			return false;
		}
		return (controller.getNext() != null);
	}
}
