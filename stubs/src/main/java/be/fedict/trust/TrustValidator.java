/*
 * Stand-in for the Belgian eID trust service's TrustValidator, which no registry here serves.
 * It validates a chain with the JDK's PKIX CertPathValidator against the root certificate in the
 * file named by the system property beid.trust.root. Revocation is not checked: there is no network.
 */
package be.fedict.trust;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public class TrustValidator {

    private final String rootCertificateFile;

    public TrustValidator(String rootCertificateFile) {
        this.rootCertificateFile = rootCertificateFile;
    }

    /**
     * Returns normally for a trusted chain, the end certificate first; throws otherwise.
     */
    public void isTrusted(List<X509Certificate> certificateChain) throws Exception {
        if (null == this.rootCertificateFile) {
            throw new SecurityException("no trusted root set (system property beid.trust.root)");
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate root;
        try (InputStream inputStream = new FileInputStream(this.rootCertificateFile)) {
            root = (X509Certificate) certificateFactory.generateCertificate(inputStream);
        }
        CertPath certPath = certificateFactory.generateCertPath(certificateChain);
        PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
        parameters.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(certPath, parameters);
    }
}
