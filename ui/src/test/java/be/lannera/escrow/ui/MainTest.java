package be.lannera.escrow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainTest extends FxTestSupport {

    private Stage stage;

    @BeforeEach
    void start() throws Exception {
        this.stage = startMain();
    }

    /** Fires the menu item with the text and returns the text of the dialog it opened. */
    private String dialogText(String itemText) throws Exception {
        return fx(() -> {
            menuItems(this.stage).stream().filter(item -> item.getText().equals(itemText)).findFirst().get().fire();
            return Window.getWindows().stream().filter(window -> window.getScene().getRoot() instanceof DialogPane)
                    .map(window -> ((DialogPane) window.getScene().getRoot()).getContentText())
                    .findFirst().get();
        });
    }

    @Test
    void mainWindowShowsEveryMenuItem() throws Exception {
        assertTrue(this.stage.isShowing());
        assertEquals("Crypto Escrow", this.stage.getTitle());
        List<MenuItem> items = menuItems(this.stage);
        assertEquals(9, items.size());
        assertTrue(items.stream().allMatch(item -> null != item.getOnAction()));
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        Properties properties = new Properties();
        properties.load(getClass().getResourceAsStream("/application.properties"));
        String version = properties.getProperty("application.version");
        assertTrue(version.matches("\\d+\\.\\d+.*"), version);
        assertTrue(dialogText("About").startsWith("Crypto Escrow " + version));
    }

    @Test
    void runtimeInformationShowsJavaAndOs() throws Exception {
        String text = dialogText("Runtime information");
        assertTrue(text.contains("Java version: " + System.getProperty("java.version")), text);
        assertTrue(text.contains("OS: " + System.getProperty("os.name")), text);
    }
}
