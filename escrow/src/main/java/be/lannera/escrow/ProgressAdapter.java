/*
 * Implements every ProgressListener callback as a no-op, so subclasses override only the events
 * they need.
 */
package be.lannera.escrow;

import java.io.File;
import java.security.cert.X509Certificate;

public class ProgressAdapter implements ProgressListener {

    @Override
    public void generatingKey() {
    }

    @Override
    public void recipientCrypto(X509Certificate recipient) {
    }

    @Override
    public void fileCrypto(File file) {
    }

    @Override
    public void finished() {
    }
}
