/*
 * Starts the JavaFX application. It loads main.fxml from the classpath, gives the primary stage to
 * MainController and shows the window. If CryptoEscrow reports that the unlimited-strength policy
 * is missing, it then shows an error alert; the application keeps running after the alert.
 */
package be.lannera.escrow.ui;

import be.lannera.escrow.CryptoEscrow;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends Application {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader fxmlLoader = new FXMLLoader();
        Parent root = fxmlLoader.load(getClass().getResourceAsStream("/fxml/main.fxml"));
        // The controller exists only after load has run, so this call must follow it.
        MainController mainController = fxmlLoader.getController();
        mainController.setStage(stage);

        Scene scene = new Scene(root);
        stage.setTitle("Crypto Escrow");
        stage.setScene(scene);
        stage.show();

        if (!CryptoEscrow.hasUnlimitedStrengthJurisdictionPolicy()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initModality(Modality.WINDOW_MODAL);
            alert.setTitle("Error");
            alert.setHeaderText("Unlimited Strength Jurisdiction Policy");
            alert.setContentText("This tool requires Java Unlimited Strength Jurisdiction Policy to perform its cryptographic operations.\n"
                    + "Please install Unlimited Strength Jurisdiction Policy for Java 8.");
            // show rather than showAndWait, so start returns while the alert is still open.
            alert.show();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Logs the running Java version before launch, which blocks until the application exits.
        LOGGER.debug("Java version: {}", System.getProperty("java.version"));
        launch(args);
    }

}
