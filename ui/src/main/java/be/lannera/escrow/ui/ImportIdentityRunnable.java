/*
 * Loads the certificate chain from the chosen identity file and asks the same EncryptionIdentity
 * for the trusted encryption certificate from that chain. The certificate's encoded bytes are then
 * written to the chosen destination file. Both paths are read from their controllers when run is
 * called. Any failure in loading, selecting or writing is rethrown as a RuntimeException with the
 * original as its cause.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.EncryptionIdentity;
import be.lannera.escrow.IdentityValidator;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImportIdentityRunnable implements Runnable {

    private final ImportIdentityFileController importIdentityFileController;

    private final ImportIdentityCertificateController importIdentityCertificateController;

    public ImportIdentityRunnable(ImportIdentityFileController importIdentityFileController, ImportIdentityCertificateController importIdentityCertificateController) {
        this.importIdentityFileController = importIdentityFileController;
        this.importIdentityCertificateController = importIdentityCertificateController;
    }

    @Override
    public void run() {
        // The same validator-backed EncryptionIdentity is built as in
        // ImportIdentityIssuerRunnable, so both steps treat the file alike.
        IdentityValidator identityValidator = new BeIDIdentityValidator();
        EncryptionIdentity encryptionIdentity = new EncryptionIdentity(identityValidator);

        File p7cFile = this.importIdentityFileController.getPKCS7File();
        File certFile = this.importIdentityCertificateController.getCertificateFile();

        try {
            List<X509Certificate> proxyCertificateChain = encryptionIdentity.loadFromFile(p7cFile);
            // The loaded chain is handed back to the same EncryptionIdentity to obtain the
            // certificate to save.
            X509Certificate trustedEncryptionCertificate = encryptionIdentity.getTrustedEncryptionCertificate(proxyCertificateChain);

            // Nothing is written unless loading and selection have both succeeded, so a rejected
            // identity leaves the destination untouched.
            FileUtils.writeByteArrayToFile(certFile, trustedEncryptionCertificate.getEncoded());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
