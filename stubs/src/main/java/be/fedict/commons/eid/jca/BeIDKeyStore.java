/*
 * Stand-in for the Belgian eID card's KeyStore. load(null, null) reads the card's content from the
 * PKCS#12 file named by the system property beid.card, opened with the PIN in beid.pin. The alias
 * "Authentication" gives the authentication key and its chain. Only what the program calls
 * works: load, getKey and getCertificateChain.
 */
package be.fedict.commons.eid.jca;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class BeIDKeyStore extends KeyStoreSpi {

    private KeyStore card;

    private char[] pin;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        String cardFile = System.getProperty("beid.card");
        if (null == cardFile) {
            throw new IOException("no eID card present (system property beid.card)");
        }
        String cardPin = System.getProperty("beid.pin");
        this.pin = null == cardPin ? null : cardPin.toCharArray();
        try (InputStream inputStream = new FileInputStream(cardFile)) {
            this.card = KeyStore.getInstance("PKCS12");
            this.card.load(inputStream, this.pin);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("eID card error: " + e.getMessage(), e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        try {
            // the PIN was given when the card was read
            return this.card.getKey(alias, this.pin);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return this.card.getCertificateChain(alias);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The members below are not called by the program; the card stand-in does not offer them.

    @Override
    public Certificate engineGetCertificate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> engineAliases() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int engineSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }
}
