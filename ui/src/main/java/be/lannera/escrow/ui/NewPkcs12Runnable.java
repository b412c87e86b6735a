/*
 * Creates the new PKCS#12 keystore from values gathered by three page controllers. The subject
 * name and validity come from the certificate page, the file and password from the keystore page,
 * and the key size from the key-size page. The values are read only when run is called, so all
 * pages must be filled in first. They are then passed to SoftToken.generateCertificate.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.SoftToken;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewPkcs12Runnable implements Runnable {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(NewPkcs12Runnable.class);

	private final NewPkcs12CertController newPkcs12CertController;

	private final NewPkcs12KeystoreController newPkcs12KeystoreController;

	private final NewPkcs12KeysizeController newPkcs12KeysizeController;

	public NewPkcs12Runnable(
			NewPkcs12CertController newPkcs12CertController,
			NewPkcs12KeystoreController newPkcs12KeystoreController,
			NewPkcs12KeysizeController newPkcs12KeysizeController) {
		this.newPkcs12CertController = newPkcs12CertController;
		this.newPkcs12KeystoreController = newPkcs12KeystoreController;
		this.newPkcs12KeysizeController = newPkcs12KeysizeController;
	}

	@Override
	public void run() {
		String name = this.newPkcs12CertController.getName();
		// The validity text must be a decimal integer. Otherwise parseInt throws
		// NumberFormatException out of run, outside the try below.
		int validity = Integer.parseInt(this.newPkcs12CertController
				.getValidity());
		File file = new File(this.newPkcs12KeystoreController.getFile());
		String password = this.newPkcs12KeystoreController.getPassword();
		LOGGER.debug("name: {}", name);
		LOGGER.debug("validity: {}", validity);
		LOGGER.debug("keystore file: {}", file.getAbsolutePath());
		int keySize = this.newPkcs12KeysizeController.getKeySize();
		SoftToken softToken = new SoftToken(file);
		try {
			softToken.generateCertificate(keySize, name, validity, password);
		} catch (Exception e) {
			throw new RuntimeException("error creating PKCS12 keystore: "
					+ e.getMessage(), e);
		}
	}
}
