/*
 * Callbacks reporting key generation, per-recipient and per-file crypto steps, and completion.
 */
package be.lannera.escrow;

import java.io.File;
import java.security.cert.X509Certificate;

public interface ProgressListener {
    void generatingKey();

    void recipientCrypto(X509Certificate recipient);

    void fileCrypto(File file);

    void finished();
}
