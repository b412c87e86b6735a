/*
 * Runs one decryption with a key held on a PKCS#11 token, taking its inputs from three wizard
 * controllers: the container file from the OCF page, the library and slot from the PKCS#11 page,
 * and the target directory from the directory page. It opens the token, takes the private key and
 * certificate of the first alias, and calls CryptoEscrow.decrypt. Failures while opening the token
 * or while decrypting are each rethrown as a RuntimeException whose message names that stage.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.CryptoEscrow;
import be.lannera.escrow.Pkcs11Token;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class DecryptPkcs11Runnable implements Runnable {

    private final DecryptOcfController decryptOcfController;

    private final DecryptDirectoryController decryptDirectoryController;

    private final DecryptPkcs11Controller decryptPkcs11Controller;

    public DecryptPkcs11Runnable(DecryptOcfController decryptOcfController,
            DecryptDirectoryController decryptDirectoryController,
            DecryptPkcs11Controller decryptPkcs11Controller) {
        this.decryptOcfController = decryptOcfController;
        this.decryptDirectoryController = decryptDirectoryController;
        this.decryptPkcs11Controller = decryptPkcs11Controller;
    }

    @Override
    public void run() {
        CryptoEscrow cryptoEscrow = new CryptoEscrow();

        // input
        File zipInputFile = this.decryptOcfController.getFile();

        // token
        int slotIdx = this.decryptPkcs11Controller.getSlotIndex();
        String pkcs11Library = this.decryptPkcs11Controller.getLibrary();

        // getSlotIndex runs above, outside any try, so a non-integer slot escapes as a plain
        // NumberFormatException rather than as a "PKCS11 error".
        PrivateKey privateKey;
        X509Certificate certificate;

        // Opening the token and reading the key share one try. Any failure there, including an
        // empty alias list making get(0) throw IndexOutOfBoundsException, surfaces as "PKCS11
        // error: " plus the cause's message.
        try {
            Pkcs11Token pkcs11Token = new Pkcs11Token(pkcs11Library, slotIdx, new JavaFXCallbackHandler());
            List<String> aliases = pkcs11Token.getAliases();
            // Only the first alias is used; any further keys on the token are not considered.
            String alias = aliases.get(0);

            KeyStore.PrivateKeyEntry privateKeyEntry = pkcs11Token.getPrivateKeyEntry(alias);
            privateKey = privateKeyEntry.getPrivateKey();
            // A certificate that is not an X509Certificate throws ClassCastException here, which
            // the catch below also wraps.
            certificate = (X509Certificate) privateKeyEntry.getCertificate();
        } catch (Exception e) {
            throw new RuntimeException("PKCS11 error: " + e.getMessage(), e);
        }

        // output
        File outputDirectory = decryptDirectoryController.getDirectory();

        // process
        try {
            // The output directory is read just before this call, after the key has been obtained.
            cryptoEscrow.decrypt(zipInputFile, privateKey, certificate, outputDirectory, true);
        } catch (Exception e) {
            throw new RuntimeException("error decrypting: " + e.getMessage(), e);
        }
    }
}
