/*
 * Lists certificates in a list view, with each row drawn by an X509CertificateListCell built with
 * the stored window. initList sets the items and the cell factory together.
 */
package be.lannera.escrow.ui;

import java.security.cert.X509Certificate;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Window;
import javafx.util.Callback;

public class InspectPkcs12CertificatesController {

    private Window stage;

    @FXML
    private ListView<X509Certificate> certificatesListView;

    public void setStage(Window stage) {
        this.stage = stage;
    }

    public void initList(List<X509Certificate> certificates) {
        // The observable list is backed by the given list rather than being a copy of it.
        ObservableList<X509Certificate> items = FXCollections.observableList(certificates);
        this.certificatesListView.setItems(items);
        this.certificatesListView.setCellFactory(new Callback<ListView<X509Certificate>, ListCell<X509Certificate>>() {
            @Override
            public ListCell<X509Certificate> call(ListView<X509Certificate> param) {
                // The stage field is read each time a cell is created, so setStage must come
                // before the list shows rows or the cells get a null window.
                return new X509CertificateListCell(stage);
            }
        });
    }
}
