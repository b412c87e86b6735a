/*
 * Stand-in for the Belgian eID trust service's validator factory, which no registry here serves.
 * The trusted root is the certificate file named by the system property beid.trust.root.
 */
package be.fedict.trust;

public class BelgianTrustValidatorFactory {

    public static TrustValidator createTrustValidator() {
        return new TrustValidator(System.getProperty("beid.trust.root"));
    }
}
