/*
 * Runs the @FXML actions handled by this controller: quitting, two information alerts, and six
 * wizards for PKCS#12 keystores, encryption, decryption and identities. Each wizard handler loads
 * one FXML page per step, takes the controller that loader created, and wraps the page's root in a
 * pane. Panes with input checks share the wizard's single ValidationSupport. Runnables that
 * combine values from several pages are built from those controllers and attached to a later pane.
 * Five wizards show their panes in a fixed LinearFlow, while decryption links its panes with
 * setNext calls and starts a WizardFlow at the first one.
 */
package be.lannera.escrow.ui;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.dialog.Wizard;
import org.controlsfx.dialog.Wizard.Flow;
import org.controlsfx.dialog.Wizard.LinearFlow;
import org.controlsfx.dialog.Wizard.WizardPane;
import org.controlsfx.validation.ValidationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(MainController.class);

	/**
	 * Null until setStage is called; alerts and most page controllers receive it as their owner
	 * window.
	 */
	private Stage primaryStage;

	/**
	 * Must run before any handler below, or alerts get a null owner, and a WINDOW_MODAL window
	 * with no owner is treated as modeless by JavaFX.
	 */
	public void setStage(Stage primaryStage) {
		this.primaryStage = primaryStage;
	}

	@FXML
	private void exit() {
		// Ends the JVM with status 0 straight away.
		System.exit(0);
	}

	@FXML
	private void about() throws IOException {
		Alert alert = new Alert(AlertType.INFORMATION);
		// Owner and modality must be set before show(), since JavaFX throws IllegalStateException
		// if either is set on a window that is already showing.
		alert.initOwner(this.primaryStage);
		// WINDOW_MODAL blocks input only to the owner window, not to other windows of the
		// application.
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle("About");
		alert.setHeaderText("About Crypto Escrow");
		Version version = new Version();
		alert.setContentText("Crypto Escrow " + version.getVersion() + "\n"
				+ "Copyright (C) 2014 Example Vendor");
		// show() returns at once, so the handler does not wait for the alert to be closed.
		alert.show();
	}

	@FXML
	private void runtimeInfo() {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initOwner(this.primaryStage);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle("Runtime Information");
		alert.setHeaderText("Runtime Information");
		// System.getProperty returns null for an unset key, which string concatenation would print
		// as "null".
		alert.setContentText("Java version: "
				+ System.getProperty("java.version") + "\n" + "OS: "
				+ System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch"));
		alert.show();
	}

	@FXML
	private void newPkcs12Keystore() throws Exception {
		Wizard wizard = new Wizard();
		wizard.setTitle("New PKCS#12 keystore");
		// One ValidationSupport per wizard, shared by every validating pane below, so all their
		// validators report to the same wizard.
		ValidationSupport validationSupport = wizard.getValidationSupport();

		WizardPane initPane = new WizardPane();
		initPane.setHeaderText("Introduction");
		FXMLLoader initLoader = new FXMLLoader();
		// getResource returns null when the file is not on the classpath, and load() then fails
		// because no location is set.
		initLoader.setLocation(getClass()
				.getResource("/fxml/new-pkcs12-init.fxml"));
		initLoader.load();
		// getRoot() returns the node built by load(), so it is only filled once load() has run.
		Parent initContent = initLoader.getRoot();
		initPane.setContent(initContent);

		FXMLLoader keySizeLoader = new FXMLLoader();
		keySizeLoader.setLocation(getClass().getResource(
				"/fxml/new-pkcs12-keysize.fxml"));
		keySizeLoader.load();
		Parent keySizeContent = keySizeLoader.getRoot();
		// The assignment only holds if the FXML names this controller class. Otherwise it throws
		// ClassCastException.
		NewPkcs12KeysizeController newPkcs12KeysizeController = keySizeLoader.getController();
		// Unlike the plain intro pane, this pane receives the shared ValidationSupport and the
		// page's controller.
		WizardPane keySizePane = new ValidationWizardPane(validationSupport,
				newPkcs12KeysizeController);
		keySizePane.setHeaderText("Key size");
		keySizePane.setContent(keySizeContent);

		FXMLLoader certLoader = new FXMLLoader();
		certLoader.setLocation(getClass().getResource(
				"/fxml/new-pkcs12-cert.fxml"));
		certLoader.load();
		Parent certContent = certLoader.getRoot();
		NewPkcs12CertController newPkcs12CertController = certLoader.getController();
		WizardPane certPane = new ValidationWizardPane(validationSupport,
				newPkcs12CertController);
		certPane.setHeaderText("Certificate");
		certPane.setContent(certContent);

		FXMLLoader keystoreLoader = new FXMLLoader();
		keystoreLoader.setLocation(getClass().getResource(
				"/fxml/new-pkcs12-keystore.fxml"));
		keystoreLoader.load();
		Parent keystoreContent = keystoreLoader.getRoot();
		NewPkcs12KeystoreController newPkcs12KeystoreController = keystoreLoader.getController();
		// Combines the certificate, keystore and key size controllers, so this runnable can only
		// be built after all three pages are loaded.
		Runnable createPkcs12Action = new NewPkcs12Runnable(
				newPkcs12CertController, newPkcs12KeystoreController,
				newPkcs12KeysizeController);
		// The runnable goes to the keystore pane, which the flow places after the key size and
		// certificate panes.
		WizardPane keystorePane = new ValidationWizardPane(validationSupport,
				newPkcs12KeystoreController, createPkcs12Action);
		keystorePane.setHeaderText("Keystore");
		keystorePane.setContent(keystoreContent);
		// The keystore controller gets the main window as an owner for whatever it opens.
		newPkcs12KeystoreController.setStage(this.primaryStage);

		WizardPane finishPane = new WizardPane();
		finishPane.setHeaderText("Finished");
		FXMLLoader finishLoader = new FXMLLoader();
		finishLoader.setLocation(getClass().getResource(
				"/fxml/new-pkcs12-finish.fxml"));
		finishLoader.load();
		Parent finishContent = finishLoader.getRoot();
		finishPane.setContent(finishContent);

		// The panes appear in exactly this argument order, with no branching.
		Flow flow = new LinearFlow(initPane, keySizePane, certPane,
				keystorePane, finishPane);
		wizard.setFlow(flow);
		// Blocks until the wizard closes; every loader, pane and controller made here is local and
		// is dropped when the handler returns.
		wizard.showAndWait();
	}

	@FXML
	private void inspectPkcs12Keystore() throws Exception {
		Wizard wizard = new Wizard();
		wizard.setTitle("Inspect PKCS#12 keystore");
		ValidationSupport validationSupport = wizard.getValidationSupport();

		WizardPane initPane = new WizardPane();
		initPane.setHeaderText("Introduction");
		FXMLLoader initLoader = new FXMLLoader();
		initLoader.setLocation(getClass().getResource(
				"/fxml/inspect-pkcs12-init.fxml"));
		initLoader.load();
		Parent initContent = initLoader.getRoot();
		initPane.setContent(initContent);

		FXMLLoader certLoader = new FXMLLoader();
		certLoader.setLocation(getClass().getResource(
				"/fxml/inspect-pkcs12-certs.fxml"));
		certLoader.load();
		Parent certContent = certLoader.getRoot();
		InspectPkcs12CertificatesController inspectPkcs12CertsController = certLoader.getController();
		// A plain pane with no validation, since this page has no input to check.
		WizardPane certPane = new WizardPane();
		certPane.setHeaderText("Certificates");
		certPane.setContent(certContent);
		// The certificates page is built before the keystore page because the runnable below needs
		// its controller.
		inspectPkcs12CertsController.setStage(this.primaryStage);

		FXMLLoader keystoreLoader = new FXMLLoader();
		keystoreLoader.setLocation(getClass().getResource(
				"/fxml/inspect-pkcs12-keystore.fxml"));
		keystoreLoader.load();
		Parent keystoreContent = keystoreLoader.getRoot();
		InspectPkcs12KeystoreController inspectPkcs12KeystoreController = keystoreLoader.getController();
		// Receives the certificates controller as well as the keystore one.
		Runnable inspectPkcs12Action = new InspectPkcs12Runnable(
				inspectPkcs12KeystoreController, inspectPkcs12CertsController);
		// The runnable goes to the keystore pane, the step just before the certificates pane in
		// the flow.
		WizardPane keystorePane = new ValidationWizardPane(validationSupport,
				inspectPkcs12KeystoreController, inspectPkcs12Action);
		keystorePane.setHeaderText("Keystore");
		keystorePane.setContent(keystoreContent);
		inspectPkcs12KeystoreController.setStage(this.primaryStage);

		// The certificates pane comes last here even though it was built first.
		Flow flow = new LinearFlow(initPane, keystorePane, certPane);
		wizard.setFlow(flow);
		wizard.showAndWait();
	}

	@FXML
	private void encrypt() throws Exception {
		Wizard wizard = new Wizard();
		wizard.setTitle("Encryption");
		ValidationSupport validationSupport = wizard.getValidationSupport();

		WizardPane initPane = new WizardPane();
		initPane.setHeaderText("Introduction");
		FXMLLoader initLoader = new FXMLLoader();
		initLoader.setLocation(getClass().getResource("/fxml/encrypt-init.fxml"));
		initLoader.load();
		Parent initContent = initLoader.getRoot();
		initPane.setContent(initContent);

		FXMLLoader filesLoader = new FXMLLoader();
		filesLoader.setLocation(getClass().getResource("/fxml/encrypt-files.fxml"));
		filesLoader.load();
		Parent filesContent = filesLoader.getRoot();
		// Kept beyond the pane because EncryptRunnable reads the chosen files from it.
		EncryptFilesController filesController = filesLoader.getController();
		WizardPane filesPane = new ValidationWizardPane(validationSupport, filesController);
		filesPane.setHeaderText("Select Files");
		filesPane.setContent(filesContent);
		filesController.setStage(this.primaryStage);

		FXMLLoader certificatesLoader = new FXMLLoader();
		certificatesLoader.setLocation(getClass().getResource("/fxml/encrypt-certificates.fxml"));
		certificatesLoader.load();
		Parent certificatesContent = certificatesLoader.getRoot();
		// Kept because EncryptRunnable also reads the selected certificates from it.
		EncryptCertificatesController certificatesController = certificatesLoader.getController();
		WizardPane certificatesPane = new ValidationWizardPane(validationSupport, certificatesController);
		certificatesPane.setHeaderText("Select Certificates");
		certificatesPane.setContent(certificatesContent);
		certificatesController.setStage(this.primaryStage);

		FXMLLoader targetLoader = new FXMLLoader();
		targetLoader.setLocation(getClass().getResource("/fxml/encrypt-target.fxml"));
		targetLoader.load();
		Parent targetContent = targetLoader.getRoot();
		EncryptTargetController targetController = targetLoader.getController();
		// Built only after the files, certificates and target pages are loaded, since it takes all
		// three controllers.
		EncryptRunnable encryptRunnable = new EncryptRunnable(certificatesController, filesController, targetController);
		// The runnable goes to the target pane, the last input step before the finish pane.
		WizardPane targetPane = new ValidationWizardPane(validationSupport, targetController, encryptRunnable);
		targetPane.setHeaderText("Select Target Container");
		targetPane.setContent(targetContent);
		targetController.setStage(this.primaryStage);

		WizardPane finishPane = new WizardPane();
		finishPane.setHeaderText("Finished");
		FXMLLoader finishLoader = new FXMLLoader();
		finishLoader.setLocation(getClass().getResource("/fxml/encrypt-finish.fxml"));
		finishLoader.load();
		Parent finishContent = finishLoader.getRoot();
		finishPane.setContent(finishContent);

		// Order: intro, files, certificates, target, finish.
		Flow flow = new LinearFlow(initPane, filesPane, certificatesPane, targetPane, finishPane);
		wizard.setFlow(flow);
		wizard.showAndWait();
	}

	@FXML
	private void decrypt() throws Exception {
		Wizard wizard = new Wizard();
		wizard.setTitle("Decryption");
		ValidationSupport validationSupport = wizard.getValidationSupport();

		// Passing null for both arguments gives the intro pane no validation and no controller;
		// its controller is attached later by setController.
		ValidationFlowWizardPane initPane = new ValidationFlowWizardPane(null, null);
		initPane.setHeaderText("Introduction");
		FXMLLoader initLoader = new FXMLLoader();
		initLoader.setLocation(getClass().getResource("/fxml/decrypt-init.fxml"));
		initLoader.load();
		Parent initContent = initLoader.getRoot();
		DecryptInitController initController = initLoader.getController();
		initPane.setContent(initContent);

		// The files and certificates pages are loaded before the OCF page because LoadOcfRunnable
		// needs their controllers, even though their panes come later.
		FXMLLoader filesLoader = new FXMLLoader();
		filesLoader.setLocation(getClass().getResource("/fxml/decrypt-files.fxml"));
		filesLoader.load();
		Parent filesContent = filesLoader.getRoot();
		DecryptFilesController filesController = filesLoader.getController();

		FXMLLoader certificatesLoader = new FXMLLoader();
		certificatesLoader.setLocation(getClass().getResource("/fxml/decrypt-certificates.fxml"));
		certificatesLoader.load();
		Parent certificatesContent = certificatesLoader.getRoot();
		DecryptCertificatesController certificatesController = certificatesLoader.getController();
		certificatesController.setStage(this.primaryStage);

		FXMLLoader ocfLoader = new FXMLLoader();
		ocfLoader.setLocation(getClass().getResource("/fxml/decrypt-ocf.fxml"));
		ocfLoader.load();
		Parent ocfContent = ocfLoader.getRoot();
		DecryptOcfController ocfController = ocfLoader.getController();
		// Takes the files and certificates controllers along with the OCF one.
		LoadOcfRunnable loadOcfRunnable = new LoadOcfRunnable(ocfController, filesController, certificatesController);
		// Holds the validation support, the OCF controller and the loader runnable, whereas the
		// files and certificates panes get none.
		ValidationFlowWizardPane ocfPane = new ValidationFlowWizardPane(validationSupport, ocfController, loadOcfRunnable);
		ocfPane.setHeaderText("Select OCF Container");
		ocfPane.setContent(ocfContent);
		ocfController.setStage(this.primaryStage);

		// The files and certificates panes are built only now, each with null support and
		// controller, and get their controllers in the wiring block.
		ValidationFlowWizardPane filesPane = new ValidationFlowWizardPane(null, null);
		filesPane.setHeaderText("Encrypted files");
		filesPane.setContent(filesContent);

		ValidationFlowWizardPane certificatesPane = new ValidationFlowWizardPane(null, null);
		certificatesPane.setHeaderText("Recipients");
		certificatesPane.setContent(certificatesContent);

		FXMLLoader directoryLoader = new FXMLLoader();
		directoryLoader.setLocation(getClass().getResource("/fxml/decrypt-directory.fxml"));
		directoryLoader.load();
		Parent directoryContent = directoryLoader.getRoot();
		DecryptDirectoryController directoryController = directoryLoader.getController();
		ValidationFlowWizardPane directoryPane = new ValidationFlowWizardPane(validationSupport, directoryController);
		directoryPane.setHeaderText("Select Target Directory");
		directoryPane.setContent(directoryContent);
		directoryController.setStage(primaryStage);

		FXMLLoader tokenTypeLoader = new FXMLLoader();
		tokenTypeLoader.setLocation(getClass().getResource("/fxml/decrypt-token-type.fxml"));
		tokenTypeLoader.load();
		Parent tokenTypeContent = tokenTypeLoader.getRoot();
		DecryptTokenTypeController tokenTypeController = tokenTypeLoader.getController();
		// This controller is not given the stage, unlike the other page controllers.
		ValidationFlowWizardPane tokenTypePane = new ValidationFlowWizardPane(validationSupport, tokenTypeController);
		tokenTypePane.setHeaderText("Select Token Type");
		tokenTypePane.setContent(tokenTypeContent);

		FXMLLoader pkcs12Loader = new FXMLLoader();
		pkcs12Loader.setLocation(getClass().getResource("/fxml/decrypt-pkcs12.fxml"));
		pkcs12Loader.load();
		Parent pkcs12Content = pkcs12Loader.getRoot();
		DecryptPkcs12Controller pkcs12Controller = pkcs12Loader.getController();
		// Shares the OCF and directory controllers with the PKCS#11 runnable, so both token paths
		// read the same container and target directory.
		DecryptPkcs12Runnable decryptPkcs12Runnable = new DecryptPkcs12Runnable(ocfController, directoryController, pkcs12Controller);
		pkcs12Controller.setStage(this.primaryStage);
		ValidationFlowWizardPane pkcs12Pane = new ValidationFlowWizardPane(validationSupport, pkcs12Controller, decryptPkcs12Runnable);
		// No header text is set on this pane or on the PKCS#11 pane.
		pkcs12Pane.setContent(pkcs12Content);

		FXMLLoader pkcs11Loader = new FXMLLoader();
		pkcs11Loader.setLocation(getClass().getResource("/fxml/decrypt-pkcs11.fxml"));
		pkcs11Loader.load();
		Parent pkcs11Content = pkcs11Loader.getRoot();
		DecryptPkcs11Controller pkcs11Controller = pkcs11Loader.getController();
		pkcs11Controller.setStage(this.primaryStage);
		DecryptPkcs11Runnable decryptPkcs11Runnable = new DecryptPkcs11Runnable(ocfController, directoryController, pkcs11Controller);
		ValidationFlowWizardPane pkcs11Pane = new ValidationFlowWizardPane(validationSupport, pkcs11Controller, decryptPkcs11Runnable);
		pkcs11Pane.setContent(pkcs11Content);

		// The finish pane has no controller and is reached from both token panes.
		ValidationFlowWizardPane finishPane = new ValidationFlowWizardPane(null, null);
		finishPane.setHeaderText("Finished");
		FXMLLoader finishLoader = new FXMLLoader();
		finishLoader.setLocation(getClass().getResource("/fxml/decrypt-finish.fxml"));
		finishLoader.load();
		Parent finishContent = finishLoader.getRoot();
		finishPane.setContent(finishContent);

		// Linking runs only after every pane exists, since each setNext call needs the pane that
		// follows it.
		initPane.setController(initController);
		initController.setNext(ocfPane);
		ocfPane.setController(ocfController);
		ocfController.setNext(filesPane);
		filesPane.setController(filesController);
		filesController.setNext(certificatesPane);
		certificatesPane.setController(certificatesController);
		certificatesController.setNext(directoryPane);
		directoryPane.setController(directoryController);
		directoryController.setNext(tokenTypePane);
		tokenTypePane.setController(tokenTypeController);
		// Takes both the PKCS#12 and the PKCS#11 pane as successors, so this step leads to either
		// one instead of a fixed next pane.
		tokenTypeController.setNext(pkcs12Pane, pkcs11Pane);
		pkcs12Pane.setController(pkcs12Controller);
		// Both token panes lead to the same finish pane.
		pkcs12Controller.setNext(finishPane);
		pkcs11Pane.setController(pkcs11Controller);
		pkcs11Controller.setNext(finishPane);

		// The flow receives only the first pane; the rest of the path comes from the setNext links
		// above.
		Flow flow = new WizardFlow(initPane);
		wizard.setFlow(flow);
		wizard.showAndWait();
	}
	
	@FXML
	private void createIdentity() throws Exception {
		Wizard wizard = new Wizard();
		wizard.setTitle("Create Identity");
		ValidationSupport validationSupport = wizard.getValidationSupport();

		WizardPane initPane = new WizardPane();
		initPane.setHeaderText("Introduction");
		FXMLLoader initLoader = new FXMLLoader();
		initLoader.setLocation(getClass().getResource(
				"/fxml/create-identity-init.fxml"));
		initLoader.load();
		Parent initContent = initLoader.getRoot();
		initPane.setContent(initContent);

		FXMLLoader certLoader = new FXMLLoader();
		certLoader.setLocation(getClass().getResource(
				"/fxml/create-identity-cert.fxml"));
		certLoader.load();
		// The certificate controller is kept because the eID page below receives it.
		CreateIdentityCertificateController certController = certLoader.getController();
		certController.setStage(this.primaryStage);
		WizardPane certPane = new ValidationWizardPane(validationSupport, certController);
		certPane.setHeaderText("Select Certificate");
		Parent certContent = certLoader.getRoot();
		certPane.setContent(certContent);

		FXMLLoader fileLoader = new FXMLLoader();
		fileLoader.setLocation(getClass().getResource(
				"/fxml/create-identity-file.fxml"));
		fileLoader.load();
		CreateIdentityFileController fileController = fileLoader.getController();
		fileController.setStage(this.primaryStage);
		WizardPane filePane = new ValidationWizardPane(validationSupport, fileController);
		filePane.setHeaderText("Select Identity File");
		Parent fileContent = fileLoader.getRoot();
		filePane.setContent(fileContent);

		FXMLLoader eidLoader = new FXMLLoader();
		eidLoader.setLocation(getClass().getResource(
				"/fxml/create-identity-eid.fxml"));
		eidLoader.load();
		CreateIdentityBeIDController eidController = eidLoader.getController();
		eidController.setStage(this.primaryStage);
		// The eID controller receives the certificate and file controllers of the two earlier
		// pages.
		eidController.setCreateIdentityCertificateController(certController);
		eidController.setCreateIdentityFileController(fileController);
		WizardPane eidPane = new ValidationWizardPane(validationSupport, eidController);
		eidPane.setHeaderText("eID proxy certificate generation");
		Parent eidContent = eidLoader.getRoot();
		eidPane.setContent(eidContent);

		WizardPane finishPane = new WizardPane();
		finishPane.setHeaderText("Finished");
		FXMLLoader finishLoader = new FXMLLoader();
		finishLoader.setLocation(getClass().getResource(
				"/fxml/create-identity-finish.fxml"));
		finishLoader.load();
		Parent finishContent = finishLoader.getRoot();
		finishPane.setContent(finishContent);

		Flow flow = new LinearFlow(initPane, certPane, filePane, eidPane,
				finishPane);
		wizard.setFlow(flow);
		wizard.showAndWait();
	}

	@FXML
	private void importIdentityCertificate() throws Exception {
		Wizard wizard = new Wizard();
		wizard.setTitle("Import Identity");
		ValidationSupport validationSupport = wizard.getValidationSupport();

		WizardPane initPane = new WizardPane();
		initPane.setHeaderText("Introduction");
		FXMLLoader initLoader = new FXMLLoader();
		initLoader.setLocation(getClass().getResource(
				"/fxml/import-identity-init.fxml"));
		initLoader.load();
		Parent initContent = initLoader.getRoot();
		initPane.setContent(initContent);

		FXMLLoader issuerLoader = new FXMLLoader();
		issuerLoader.setLocation(getClass().getResource(
				"/fxml/import-identity-issuer.fxml"));
		issuerLoader.load();
		// The issuer page is loaded before the file page because ImportIdentityIssuerRunnable
		// needs its controller, though its pane is built later.
		ImportIdentityIssuerController issuerController = issuerLoader.getController();

		FXMLLoader fileLoader = new FXMLLoader();
		fileLoader.setLocation(getClass().getResource(
				"/fxml/import-identity-file.fxml"));
		fileLoader.load();
		ImportIdentityFileController fileController = fileLoader.getController();
		fileController.setStage(this.primaryStage);
		// Takes the file and issuer controllers and is attached to the file pane, which the flow
		// shows just before the issuer pane.
		ImportIdentityIssuerRunnable importIdentityIssuerRunnable = new ImportIdentityIssuerRunnable(
				fileController, issuerController);
		WizardPane filePane = new ValidationWizardPane(validationSupport, fileController,
				importIdentityIssuerRunnable);
		filePane.setHeaderText("Select Identity File");
		Parent fileContent = fileLoader.getRoot();
		filePane.setContent(fileContent);

		// Null support and controller, so this pane has no input checks.
		WizardPane issuerPane = new ValidationWizardPane(null, null);
		issuerPane.setHeaderText("Verify Proxy Issuer");
		Parent issuerContent = issuerLoader.getRoot();
		issuerPane.setContent(issuerContent);

		FXMLLoader certLoader = new FXMLLoader();
		certLoader.setLocation(getClass().getResource(
				"/fxml/import-identity-cert.fxml"));
		certLoader.load();
		ImportIdentityCertificateController certController = certLoader.getController();
		certController.setStage(this.primaryStage);
		// Shares the same file controller with the issuer runnable.
		ImportIdentityRunnable importIdentityRunnable = new ImportIdentityRunnable(
				fileController, certController);
		WizardPane certPane = new ValidationWizardPane(validationSupport, certController,
				importIdentityRunnable);
		certPane.setHeaderText("Select Certificate");
		Parent certContent = certLoader.getRoot();
		certPane.setContent(certContent);

		WizardPane finishPane = new WizardPane();
		finishPane.setHeaderText("Finished");
		FXMLLoader finishLoader = new FXMLLoader();
		finishLoader.setLocation(getClass().getResource(
				"/fxml/import-identity-finish.fxml"));
		finishLoader.load();
		Parent finishContent = finishLoader.getRoot();
		finishPane.setContent(finishContent);

		// Order: intro, file, issuer, certificate, finish.
		Flow flow = new LinearFlow(initPane, filePane, issuerPane, certPane,
				finishPane);
		wizard.setFlow(flow);
		wizard.showAndWait();
	}
}
