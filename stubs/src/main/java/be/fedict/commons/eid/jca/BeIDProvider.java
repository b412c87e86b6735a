/*
 * Stand-in for the Belgian eID card's JCA provider, which no registry here serves. It stands in
 * for a card in a reader: its KeyStore type "BeID" reads the card's content from a PKCS#12 file.
 */
package be.fedict.commons.eid.jca;

import java.security.Provider;

public class BeIDProvider extends Provider {

    public BeIDProvider() {
        super("BeIDProvider", "1.0", "eID card stand-in backed by a PKCS#12 file");
        putService(new Provider.Service(this, "KeyStore", "BeID", BeIDKeyStore.class.getName(), null, null));
    }
}
