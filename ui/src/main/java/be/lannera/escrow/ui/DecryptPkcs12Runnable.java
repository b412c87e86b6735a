/*
 * Runs one decryption with a key from a PKCS#12 file. It reads the container from the OCF page,
 * the file and password from the PKCS#12 page, and the output directory from the directory page.
 * The SoftToken is loaded with the password before its key and certificate are read. Load failures
 * and decrypt failures are each rethrown as a RuntimeException whose message names the stage.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.CryptoEscrow;
import be.lannera.escrow.SoftToken;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class DecryptPkcs12Runnable implements Runnable {

    private final DecryptOcfController decryptOcfController;

    private final DecryptDirectoryController decryptDirectoryController;

    private final DecryptPkcs12Controller decryptPkcs12Controller;

    public DecryptPkcs12Runnable(DecryptOcfController decryptOcfController,
            DecryptDirectoryController decryptDirectoryController,
            DecryptPkcs12Controller decryptPkcs12Controller) {
        this.decryptOcfController = decryptOcfController;
        this.decryptDirectoryController = decryptDirectoryController;
        this.decryptPkcs12Controller = decryptPkcs12Controller;
    }

    @Override
    public void run() {
        CryptoEscrow cryptoEscrow = new CryptoEscrow();

        // input
        File zipInputFile = this.decryptOcfController.getFile();

        // token
        File pkcs12File = new File(this.decryptPkcs12Controller.getFile());
        SoftToken softToken = new SoftToken(pkcs12File);

        String password = this.decryptPkcs12Controller.getPassword();
        try {
            softToken.load(password);
        } catch (Exception e) {
            throw new RuntimeException("error loading PKCS12: " + e.getMessage(), e);
        }
        // These getters run only after load has returned normally, since a failed load leaves run
        // by throwing.
        PrivateKey privateKey = softToken.getPrivateKey();
        X509Certificate certificate = softToken.getCertificate();

        // output
        File outputDirectory = decryptDirectoryController.getDirectory();

        // process
        try {
            // Same decrypt call as in DecryptPkcs11Runnable, so only the source of the key and
            // certificate differs between the two runnables.
            cryptoEscrow.decrypt(zipInputFile, privateKey, certificate, outputDirectory, true);
        } catch (Exception e) {
            throw new RuntimeException("error decrypting: " + e.getMessage(), e);
        }
    }
}
