/*
 * Loads the certificate chain from the chosen identity file through an EncryptionIdentity backed
 * by BeIDIdentityValidator. It shows the subject of the chain's second certificate as the issuer
 * name. A load failure is rethrown as a RuntimeException with the original as its cause, and in
 * that case the label is left unchanged.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.EncryptionIdentity;
import be.lannera.escrow.IdentityValidator;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

public class ImportIdentityIssuerRunnable implements Runnable {

    private final ImportIdentityFileController importIdentityFileController;

    private final ImportIdentityIssuerController importIdentityIssuerController;

    public ImportIdentityIssuerRunnable(ImportIdentityFileController importIdentityFileController, ImportIdentityIssuerController importIdentityIssuerController) {
        this.importIdentityFileController = importIdentityFileController;
        this.importIdentityIssuerController = importIdentityIssuerController;
    }

    @Override
    public void run() {
        IdentityValidator identityValidator = new BeIDIdentityValidator();
        EncryptionIdentity encryptionIdentity = new EncryptionIdentity(identityValidator);

        File p7cFile = this.importIdentityFileController.getPKCS7File();
        List<X509Certificate> proxyCertificateChain;
        try {
            proxyCertificateChain = encryptionIdentity.loadFromFile(p7cFile);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Index 1 is taken as the issuer of the first certificate, so a chain with fewer than two
        // entries throws IndexOutOfBoundsException here.
        X509Certificate issuerCertificate = proxyCertificateChain.get(1);

        // The principal's toString gives the distinguished name as a string for the label.
        this.importIdentityIssuerController.setIssuerName(issuerCertificate.getSubjectX500Principal().toString());
    }
}
