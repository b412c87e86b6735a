package be.lannera.escrow.ui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import be.lannera.escrow.SoftToken;

/**
 * Makes a SoftHSM2 token holding a keystore's key and certificate. The surefire configuration
 * points SOFTHSM2_CONF at target/softhsm2.conf, which this writes.
 */
final class SoftHsm {

    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

    static void importKeystore(FxTestSupport test, File keystore, String password, String pin) throws Exception {
        File tokens = test.file("tokens");
        tokens.mkdir();
        Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
                "directories.tokendir = " + tokens + "\n");
        SoftToken softToken = new SoftToken(keystore);
        softToken.load(password);
        File key = test.write("key.p8", ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(softToken.getPrivateKey().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
        File cert = test.write("cert.der", softToken.getCertificate().getEncoded());
        run("softhsm2-util", "--init-token", "--free", "--label", "escrow", "--so-pin", "5678", "--pin", pin);
        run("softhsm2-util", "--import", key.getPath(), "--token", "escrow", "--label", "key", "--id", "01",
                "--pin", pin);
        run("pkcs11-tool", "--module", LIBRARY, "--login", "--pin", pin, "--write-object", cert.getPath(),
                "--type", "cert", "--id", "01", "--label", "key");
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (0 != process.waitFor()) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}
