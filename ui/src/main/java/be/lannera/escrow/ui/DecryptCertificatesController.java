/*
 * Decryption wizard page that lists the recipient certificates handed in through setRecipients,
 * drawing each one with X509CertificateListCell. It passes on to whatever pane was stored with
 * setNext. The list view must be injected by FXML before setRecipients is called.
 */
package be.lannera.escrow.ui;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.util.Callback;

public class DecryptCertificatesController implements Initializable, WizardFlowController {

    @FXML
    private ListView<X509Certificate> certificatesListView;

    private Stage stage;

    private ValidationFlowWizardPane next;

    public void setRecipients(List<X509Certificate> recipients) {
        // FXCollections.observableList wraps the given list rather than copying it, so the view
        // and the caller share the same backing list.
        this.certificatesListView.setItems(FXCollections.observableList(recipients));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.certificatesListView.setCellFactory(new Callback<ListView<X509Certificate>, ListCell<X509Certificate>>() {
            @Override
            public ListCell<X509Certificate> call(ListView<X509Certificate> param) {
                // The stage field is read each time a cell is created, not when initialize runs,
                // so a stage set later with setStage still reaches the cells.
                return new X509CertificateListCell(stage);
            }
        });
    }

    public void setNext(ValidationFlowWizardPane next) {
        this.next = next;
    }

    @Override
    public ValidationFlowWizardPane getNext() {
        return this.next;
    }
}
