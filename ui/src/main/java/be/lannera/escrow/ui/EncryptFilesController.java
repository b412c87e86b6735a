/*
 * Collects the files a user picks for encryption in a JavaFX list view and hands them to the
 * encryption step through getFiles. addFiles appends each chooser selection to the current items
 * and clearList resets them. The registered validator marks the list invalid while it holds no
 * files. setStage supplies the owner window for the chooser; if it is never called, the dialog
 * opens without an owner.
 */
package be.lannera.escrow.ui;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class EncryptFilesController implements ValidationController {

    private Stage stage;

    @FXML
    private ListView<File> filesListView;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void addFiles() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select files");
        // The chooser returns null when the user cancels, and in that case the list is left as it
        // was.
        List<File> files = fileChooser.showOpenMultipleDialog(this.stage);
        if (null != files) {
            // concat builds a new list with the old items first and the new ones after them, so
            // picking the same file twice adds a second entry.
            this.filesListView.setItems(FXCollections.concat(this.filesListView.getItems(), FXCollections.observableList(files)));
        }
    }

    @FXML
    private void clearList() {
        // The items are replaced with a new empty list rather than cleared in place, and the next
        // addFiles concatenates onto it.
        this.filesListView.setItems(FXCollections.emptyObservableList());
    }

    public List<File> getFiles() {
        return this.filesListView.getItems();
    }

    @Override
    public void initValidationSupport(ValidationSupport validationSupport) {
        Predicate<ObservableList<File>> predicate = new Predicate<ObservableList<File>>() {
            @Override
            public boolean test(ObservableList<File> items) {
                if (null == items) {
                    return false;
                }
                return (!items.isEmpty());
            }
        };
        // The predicate fails on a null or empty item list, so one file is enough to pass.
        validationSupport.registerValidator(this.filesListView, Validator.createPredicateValidator(predicate, "Missing files."));
    }
}
