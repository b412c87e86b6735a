/*
 * Writes one bound certificate to a file the user picks in a save dialog when the attached action
 * fires. The window given to the constructor becomes the dialog's owner.
 */
package be.lannera.escrow.ui;

import java.io.File;
import java.security.cert.X509Certificate;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

public class ExportX509CertificateEventHandler implements EventHandler<ActionEvent> {

    private final X509Certificate certificate;

    private final Window stage;

    public ExportX509CertificateEventHandler(X509Certificate certificate, Window stage) {
        this.certificate = certificate;
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export certificate");
        File file = fileChooser.showSaveDialog(this.stage);
        // Cancelling the dialog ends the handler without writing anything.
        if (null == file) {
            return;
        }
        try {
            // getEncoded yields the DER bytes, and FileUtils creates missing parent directories
            // and overwrites an existing file.
            FileUtils.writeByteArrayToFile(file, this.certificate.getEncoded());
        } catch (Exception ex) {
            // Both encoding and I/O failures end up here and are rethrown unchecked, with the
            // cause kept.
            throw new RuntimeException("error writing certificate to file: " + ex.getMessage(), ex);
        }
    }
}
