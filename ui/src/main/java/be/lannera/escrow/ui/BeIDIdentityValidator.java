/*
 * Checks a certificate chain against the Belgian trust configuration. Each call builds a new
 * TrustValidator from BelgianTrustValidatorFactory and passes it the whole chain.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.IdentityValidator;
import be.fedict.trust.BelgianTrustValidatorFactory;
import be.fedict.trust.TrustValidator;

import java.security.cert.X509Certificate;
import java.util.List;

public class BeIDIdentityValidator implements IdentityValidator {

    @Override
    public void validate(List<X509Certificate> certificateChain) throws Exception {
        TrustValidator trustValidator = BelgianTrustValidatorFactory.createTrustValidator();
        trustValidator.isTrusted(certificateChain);
    }

}
