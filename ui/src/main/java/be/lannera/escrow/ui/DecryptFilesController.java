/*
 * Decryption wizard page that shows the file names given through setEncryptedFiles and returns the
 * pane stored by setNext.
 */
package be.lannera.escrow.ui;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

public class DecryptFilesController implements WizardFlowController {

    @FXML
    private ListView<String> filesListView;

    private ValidationFlowWizardPane next;

    public void setEncryptedFiles(List<String> encryptedFiles) {
        // The given list is wrapped, not copied, as the view's items.
        this.filesListView.setItems(FXCollections.observableList(encryptedFiles));
    }

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }

}
