package be.lannera.escrow;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

/**
 * A key store on a PKCS#11 token, opened through the JDK's SunPKCS11 provider. The PIN is asked
 * for through the callback handler.
 */
public class Pkcs11Token {

    private final KeyStore keyStore;

    public Pkcs11Token(String library, int slotIndex, CallbackHandler callbackHandler) throws Exception {
        Provider provider = Security.getProvider("SunPKCS11").configure(
                "--name=CryptoEscrow\nlibrary=" + library + "\nslotListIndex=" + slotIndex);
        // Ciphers find the token's keys only through an installed provider. A provider of the same
        // name from an earlier token is replaced.
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        this.keyStore = KeyStore.Builder.newInstance("PKCS11", provider,
                new KeyStore.CallbackHandlerProtection(callbackHandler)).getKeyStore();
    }

    public List<String> getAliases() throws Exception {
        return Collections.list(this.keyStore.aliases());
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias) throws Exception {
        return (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(alias, null);
    }
}
