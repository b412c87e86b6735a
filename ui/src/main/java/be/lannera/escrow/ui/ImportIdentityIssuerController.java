/*
 * Shows the issuer name that ImportIdentityIssuerRunnable extracts from the identity file's
 * certificate chain.
 */
package be.lannera.escrow.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class ImportIdentityIssuerController {

    @FXML
    private Label issuerLabel;

    public void setIssuerName(String issuerName) {
        this.issuerLabel.setText(issuerName);
    }
}
