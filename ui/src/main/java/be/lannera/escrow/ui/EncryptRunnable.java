/*
 * Performs one encryption run from the state the three controllers hold when run is called. It
 * passes the chosen files and recipient certificates to a new CryptoEscrow and writes the result
 * to the target file. Checked exceptions from adding recipients or encrypting are wrapped in a
 * RuntimeException that carries the cause's message and keeps the cause.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.CryptoEscrow;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

public class EncryptRunnable implements Runnable {

    private final EncryptCertificatesController encryptCertificatesController;

    private final EncryptFilesController encryptFilesController;

    private final EncryptTargetController targetController;

    public EncryptRunnable(EncryptCertificatesController encryptCertificatesController, EncryptFilesController encryptFilesController, EncryptTargetController targetController) {
        this.encryptCertificatesController = encryptCertificatesController;
        this.encryptFilesController = encryptFilesController;
        this.targetController = targetController;
    }

    @Override
    public void run() {
        CryptoEscrow cryptoEscrow = new CryptoEscrow();
        List<File> files = this.encryptFilesController.getFiles();
        // Files are added outside the try block; only addRecipients and encrypt are inside it.
        cryptoEscrow.addFiles(files);
        List<X509Certificate> recipients = this.encryptCertificatesController.getCertificates();
        File outputFile = this.targetController.getTargetFile();
        try {
            cryptoEscrow.addRecipients(recipients);
            cryptoEscrow.encrypt(outputFile);
        } catch (Exception ex) {
            throw new RuntimeException("encryption failed: " + ex.getMessage(), ex);
        }
    }
}
