/*
 * Encryption wizard page where the user collects recipient certificates. addCertificates parses
 * the chosen files as X.509 and adds them to the list view, clearList empties it, and
 * getCertificates returns the current items. Each row is drawn by X509CertificateListCell.
 * Validation requires the list to hold at least one certificate.
 */
package be.lannera.escrow.ui;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptCertificatesController implements Initializable, ValidationController {

	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptCertificatesController.class);

	@FXML
	private ListView<X509Certificate> certificatesListView;

	private Stage stage;

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	@FXML
	private void addCertificates() throws Exception {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select certificates");
		List<File> files = fileChooser.showOpenMultipleDialog(this.stage);
		// Cancelling the dialog leaves the list unchanged.
		if (null == files) {
			return;
		}
		List<X509Certificate> certificates = new LinkedList<>();
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		for (File file : files) {
			// Each file is parsed on its own. A CertificateException is logged and that file
			// skipped, so choosing three files of which one is not a certificate adds two. An
			// IOException from opening or reading is not caught and ends the method before the
			// list is updated.
			try (FileInputStream inputStream = new FileInputStream(file)) {
				certificates.add((X509Certificate) certificateFactory.generateCertificate(inputStream));
			} catch (CertificateException e) {
				LOGGER.error("certificate parsing error: {}", e.getMessage());
			}
		}
		// FXCollections.concat builds a new list, so the view's items are replaced rather than
		// changed in place; this also works after clearList installed the unmodifiable empty list.
		// Duplicates are not filtered out.
		this.certificatesListView.setItems(FXCollections.concat(this.certificatesListView.getItems(), FXCollections.observableList(certificates)));
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		LOGGER.debug("initialize");
		this.certificatesListView.setCellFactory(new Callback<ListView<X509Certificate>, ListCell<X509Certificate>>() {
			@Override
			public ListCell<X509Certificate> call(ListView<X509Certificate> param) {
				// The stage field is read each time a cell is created, so cells made after
				// setStage get the stage.
				return new X509CertificateListCell(stage);
			}
		});
	}

	@FXML
	private void clearList() {
		// Installs a shared empty list instead of clearing the current one in place.
		this.certificatesListView.setItems(FXCollections.emptyObservableList());
	}

	/**
	 * Gives back the list of selected certificates.
	 */
	public List<X509Certificate> getCertificates() {
		// Returns the view's own item list, not a copy.
		return this.certificatesListView.getItems();
	}

	@Override
	public void initValidationSupport(ValidationSupport validationSupport) {
		Predicate<ObservableList<X509Certificate>> predicate = new Predicate<ObservableList<X509Certificate>>() {
			@Override
			public boolean test(ObservableList<X509Certificate> items) {
				// Null or empty items fail, so "Missing certificates." shows until at least one
				// certificate has been added.
				if (null == items) {
					return false;
				}
				if (items.isEmpty()) {
					return false;
				}
				return true;
			}
		};
		validationSupport.registerValidator(certificatesListView,
				Validator.createPredicateValidator(predicate, "Missing certificates."));
	}
}
