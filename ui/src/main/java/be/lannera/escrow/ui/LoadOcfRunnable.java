/*
 * Reads an OCF container chosen in the decrypt view. It fills the files controller with the names
 * of the encrypted entries and the certificates controller with the recipient certificates. Both
 * reads finish before either controller is updated, so a failure leaves both views unchanged and
 * is rethrown with its message and cause.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.CryptoEscrow;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

public class LoadOcfRunnable implements Runnable {

    private final DecryptOcfController decryptOcfController;

    private final DecryptFilesController decryptFilesController;

    private final DecryptCertificatesController certificatesController;

    public LoadOcfRunnable(DecryptOcfController decryptOcfController, DecryptFilesController decryptFilesController, DecryptCertificatesController certificatesController) {
        this.decryptOcfController = decryptOcfController;
        this.decryptFilesController = decryptFilesController;
        this.certificatesController = certificatesController;
    }

    @Override
    public void run() {
        File ocfFile = this.decryptOcfController.getFile();
        CryptoEscrow cryptoEscrow = new CryptoEscrow();
        List<String> encryptedFiles;
        List<X509Certificate> recipients;
        try {
            // Each query is a separate call on the same File, with the entry names first and the
            // recipients second.
            encryptedFiles = cryptoEscrow.getEncryptedFiles(ocfFile);
            recipients = cryptoEscrow.getRecipients(ocfFile);
        } catch (Exception ex) {
            throw new RuntimeException("OCF error: " + ex.getMessage(), ex);
        }
        this.decryptFilesController.setEncryptedFiles(encryptedFiles);
        this.certificatesController.setRecipients(recipients);
    }
}
