/*
 * List cell that shows an X.509 certificate's subject, issuer, RSA key size, validity dates, and
 * SHA-1 fingerprints of both the certificate and its public key. An Export button sits on the
 * right. The cell's graphic is rebuilt on every update, and the window passed in is handed to the
 * export handler.
 */
package be.lannera.escrow.ui;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.commons.codec.digest.DigestUtils;

public class X509CertificateListCell extends ListCell<X509Certificate> {

	private final Window stage;

	public X509CertificateListCell(Window stage) {
		this.stage = stage;
	}

	@Override
	protected void updateItem(X509Certificate item, boolean empty) {
		super.updateItem(item, empty);
		// A reused cell for an empty row must drop the previous certificate's graphic.
		if (empty) {
			setGraphic(null);
			return;
		}
		BorderPane borderPane = new BorderPane();
		VBox vBox = new VBox();
		Label subjectLabel = new Label(item.getSubjectX500Principal()
				.toString());
		vBox.getChildren().add(subjectLabel);
		Label issuerLabel = new Label("Issuer: "
				+ item.getIssuerX500Principal().toString());
		vBox.getChildren().add(issuerLabel);
		// Only RSA certificates can be shown, because this cast fails for any other key type.
		RSAPublicKey rsaPublicKey = (RSAPublicKey) item.getPublicKey();
		// The key size is the modulus bit length, so a 2048-bit modulus reads "Key size: 2048
		// bit".
		int keySize = rsaPublicKey.getModulus().bitLength();
		Label keySizeLabel = new Label("Key size: " + keySize + " bit");
		vBox.getChildren().add(keySizeLabel);
		// Dates are formatted in the JVM's default time zone, as day/month/year with a 24-hour
		// clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss");
		Date notBefore = item.getNotBefore();
		Date notAfter = item.getNotAfter();
		Label validityLabel = new Label("Validity: "
				+ dateFormat.format(notBefore) + " until "
				+ dateFormat.format(notAfter));
		vBox.getChildren().add(validityLabel);

		String fingerprint;
		String publicKeyFingerprint;
		try {
			// Hex SHA-1 over the DER encoding of the whole certificate, then over the encoded
			// public key.
			fingerprint = DigestUtils.sha1Hex(item.getEncoded());
			publicKeyFingerprint = DigestUtils
					.sha1Hex(item.getPublicKey().getEncoded());
		} catch (CertificateEncodingException e) {
			throw new RuntimeException("X509 encoding error: " + e.getMessage(),
					e);
		}
		Label fingerprintLabel = new Label("Fingerprint: " + fingerprint);
		vBox.getChildren().add(fingerprintLabel);
		Label publicKeyFingerprintLabel = new Label("Public key fingerprint: "
				+ publicKeyFingerprint);
		vBox.getChildren().add(publicKeyFingerprintLabel);

		borderPane.setLeft(vBox);
		Button button = new Button("Export...");
		borderPane.setRight(button);
		setGraphic(borderPane);

		// The handler is bound to this item and window. A new button is made on every update, so
		// no earlier handler stays attached.
		button.setOnAction(new ExportX509CertificateEventHandler(item,
				this.stage));
	}
}
