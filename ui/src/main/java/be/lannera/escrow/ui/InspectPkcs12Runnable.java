/*
 * Opens the keystore file named in the keystore controller with a SoftToken and loads it with the
 * entered password. The token's certificate is then passed to the certificates controller for
 * display. A load failure is rethrown with its message and cause before the list is touched.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.SoftToken;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

public class InspectPkcs12Runnable implements Runnable {

    private final InspectPkcs12KeystoreController inspectPkcs12KeystoreController;

    private final InspectPkcs12CertificatesController inspectPkcs12CertificatesController;

    public InspectPkcs12Runnable(InspectPkcs12KeystoreController inspectPkcs12KeystoreController, InspectPkcs12CertificatesController inspectPkcs12CertificatesController) {
        this.inspectPkcs12KeystoreController = inspectPkcs12KeystoreController;
        this.inspectPkcs12CertificatesController = inspectPkcs12CertificatesController;
    }

    @Override
    public void run() {
        File file = new File(this.inspectPkcs12KeystoreController.getFile());
        SoftToken softToken = new SoftToken(file);
        String password = this.inspectPkcs12KeystoreController.getPassword();
        try {
            // If loading fails, the exception leaves run here and the certificates view keeps its
            // old contents.
            softToken.load(password);
        } catch (Exception ex) {
            throw new RuntimeException("error loading PKCS12: " + ex.getMessage(), ex);
        }

        List<X509Certificate> certificates = new LinkedList<>();
        // Only the single certificate from getCertificate is listed, so the list always has
        // exactly one entry.
        certificates.add(softToken.getCertificate());

        this.inspectPkcs12CertificatesController.initList(certificates);
    }
}
