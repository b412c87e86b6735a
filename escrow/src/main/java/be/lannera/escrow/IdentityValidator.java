/*
 * Decides whether a certificate chain is trusted, throwing to reject it.
 */
package be.lannera.escrow;

import java.security.cert.X509Certificate;
import java.util.List;

public interface IdentityValidator {
    void validate(List<X509Certificate> certificateChain) throws Exception;
}
