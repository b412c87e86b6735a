package be.lannera.escrow.ui;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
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

	private TextInputControl editedField;

	private int caret;

	public ValidationWizardPane(ValidationSupport validationSupport,
			ValidationController validationController, Runnable action) {
		this.validationSupport = validationSupport;
		this.validationController = validationController;
		this.action = action;
		// JavaFX's button bar gives the focus to the default button whenever the wizard re-adds
		// its Next button, which it does each time the validation support, later on the FX thread,
		// has checked a change. The field that was being edited takes the focus back, with its
		// caret, so that typing goes on.
		addEventFilter(KeyEvent.ANY, event -> {
			if (event.getTarget() instanceof TextInputControl) {
				TextInputControl field = (TextInputControl) event.getTarget();
				Platform.runLater(() -> {
					this.editedField = field;
					this.caret = field.getCaretPosition();
				});
			}
		});
		getButtonTypes().addListener((ListChangeListener<ButtonType>) change -> {
			if (null != this.editedField) {
				this.editedField.requestFocus();
				this.editedField.positionCaret(this.caret);
			}
		});
		// The wizard's own Next step first goes on to the next page and only then lets this page
		// exit, too late to stay here. So the action runs before that step, as Next is pressed.
		addEventFilter(ActionEvent.ACTION, event -> {
			if (event.getTarget() instanceof Button
					&& ButtonData.NEXT_FORWARD == ButtonBar.getButtonData((Button) event.getTarget())) {
				runAction();
			}
		});
	}

	public ValidationWizardPane(ValidationSupport validationSupport,
			ValidationController validationController) {
		this(validationSupport, validationController, null);
	}

	@Override
	public void onEnteringPage(Wizard wizard) {
		super.onEnteringPage(wizard);
		// ControlsFX shows validation marks by making a decoration pane, with this page in it, the
		// root of the dialog's scene. Going on replaces that root, but the page stays in the pane,
		// and the wizard could not show it again on Previous.
		if (getParent() instanceof Pane) {
			((Pane) getParent()).getChildren().remove(this);
		}
		// On Next the wizard reads a value from each control of the page. A list with nothing
		// selected has none, so the wizard looks into the list's skin and fails there. With
		// multiple selection, the value is the list of selected items, even when it is empty.
		for (Node list : getContent().lookupAll(".list-view")) {
			((ListView<?>) list).getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		}
		// Runs on every entry, so revisiting a page registers its validators again.
		if (null != this.validationController) {
			this.validationController.initValidationSupport(validationSupport);
		}
	}

	private void runAction() {
		// On failure the exception is rethrown after the alert. It ends the Next event before the
		// wizard's step, so the wizard stays on this page.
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
	}
}
