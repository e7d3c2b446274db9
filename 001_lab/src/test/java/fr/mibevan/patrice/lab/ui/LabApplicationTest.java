/*
 * Writes chosen settings to the current preferences, starts the whole application on a new Stage,
 * then drives it through CSS lookups and synthetic key events on the FX thread. One test plays an
 * automatic game started with space, checks the pause shown while the labyrinth pane lacks focus,
 * and dismisses the end alert. The other edits the options dialog and reads the stored preferences
 * back. The expected texts are the French messages the application shows, and any open window is
 * hidden after each test.
 */
package fr.mibevan.patrice.lab.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.game.Fx;

import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LabApplicationTest {

    private Stage stage;

    /**
     * Starts the application as the launcher does, with these settings in the user's preferences.
     */
    private Parent start(Consumer<Config> settings) throws Exception {
        Fx.start();
        // Removing the node and asking for it again gives empty preferences, so each test starts
        // from the defaults plus its own settings.
        PrefsSaves.getCurrentPreferences().removeNode();
        var prefs = PrefsSaves.getCurrentPreferences();
        var config = new Config(prefs);
        config.getActorsConfig().setPlaySounds(false);
        settings.accept(config);
        config.save(prefs);
        var app = new LabApplication();
        // init runs on the test thread, as with the JavaFX launcher, while start must run on the
        // FX thread.
        app.init();
        stage = Fx.call(() -> {
            var primaryStage = new Stage();
            app.start(primaryStage);
            return primaryStage;
        });
        return stage.getScene().getRoot();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The window list is copied first, because hiding a window removes it from
        // Window.getWindows().
        Fx.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
    }

    private static Stage window(String title) throws Exception {
        // Waits up to 60 seconds for a Stage with this title, then fetches it; the end alert and
        // the options dialog are both looked up this way.
        Fx.waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())), 60);
        return Fx.call(() -> Window.getWindows().stream().map(Stage.class::cast)
                .filter(s -> title.equals(s.getTitle())).findFirst().orElseThrow());
    }

    private static List<String> history(Parent root) throws Exception {
        return Fx.call(() -> root.lookupAll(".history .label").stream()
                .filter(Node::isVisible).map(n -> ((Label) n).getText()).toList());
    }

    private static void press(Node node, KeyCode code) throws Exception {
        Fx.run(() -> node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
    }

    @Test
    void aGameStartedWithSpacePausesWithoutFocusAndPlaysToItsEndAlert() throws Exception {
        var root = start(config -> {
            // Every actor plays automatically, so the game can end with no key pressed; the test
            // later waits for the end alert.
            config.getCoreConfig().setActorSize(64);
            config.getActorsConfig().setKidSpeed(1000);
            config.getActorsConfig().forEach(actor -> actor.setPlayCommand(PlayCommand.AUTO_PLAY_COMMAND));
        });
        var labPane = root.lookup(".lab-pane");
        Fx.run(() -> {
            stage.requestFocus();
            labPane.requestFocus();
        });
        press(labPane, KeyCode.SPACE);
        Fx.waitUntil(() -> root.lookup(".game") != null, 10);
        assertEquals(List.of("La partie commence."), history(root));

        // Focusing the first button takes focus off the labyrinth pane: a PAUSE entry must top the
        // history and the pane must drop to half opacity, then return to full once it has focus
        // again.
        Fx.run(() -> root.lookup(".buttons .button").requestFocus());
        assertEquals(List.of("PAUSE", "La partie commence."), history(root));
        assertEquals(0.5, labPane.getOpacity());
        Fx.run(labPane::requestFocus);
        assertEquals(1.0, labPane.getOpacity());

        var alert = window("Fin de la partie");
        assertTrue(history(root).stream().anyMatch(m -> m.endsWith("a gagné !") || m.endsWith("la partie est perdue.")));
        // Pressing OK on the end alert must remove the .game node within ten seconds.
        Fx.run(() -> ((Button) ((DialogPane) alert.getScene().getRoot()).lookupButton(ButtonType.OK)).fire());
        Fx.waitUntil(() -> root.lookup(".game") == null, 10);
    }

    @Test
    void theOptionsFlagADuplicateKeySwapKeySetsAndAreStoredOnOk() throws Exception {
        var root = start(_ -> { });
        // The second button opens the options; it is fired with runLater, which does not wait, and
        // the test then waits for the Options window itself.
        Button edit = (Button) root.lookupAll(".buttons .button").toArray()[1];
        Platform.runLater(edit::fire);
        var options = window("Options");
        var pane = (DialogPane) options.getScene().getRoot();
        var ok = pane.lookupButton(ButtonType.OK);
        var tabs = (TabPane) pane.lookup(".options");

        // Tab 2 holds the key fields; Z is already the up key of the first set, so pressing it in
        // LEFT marks the field invalid and disables OK until W replaces it.
        Fx.run(() -> tabs.getSelectionModel().select(2));
        var left = pane.lookup(".key.LEFT");
        press(left, KeyCode.Z);
        assertTrue(left.getPseudoClassStates().contains(PseudoClass.getPseudoClass("invalid")));
        assertTrue(ok.isDisabled());
        press(left, KeyCode.W);
        assertFalse(left.getPseudoClassStates().contains(PseudoClass.getPseudoClass("invalid")));
        assertFalse(ok.isDisabled());

        Fx.run(() -> tabs.getSelectionModel().select(1));
        @SuppressWarnings("unchecked")
        List<ComboBox<PlayCommand>> commands = Fx.call(() -> pane.lookupAll(".actor-config").stream()
                .map(row -> (ComboBox<PlayCommand>) ((Parent) row).getChildrenUnmodifiable().getLast()).toList());
        // Actor 2 takes the keys of actor 0, who gets its automatic play.
        Fx.run(() -> commands.get(2).setValue(commands.get(0).getValue()));
        assertEquals(PlayCommand.AUTO_PLAY_COMMAND, commands.get(0).getValue());
        Fx.run(() -> ((Button) ok).fire());

        // These stored values show that OK saved everything: W as the new left key, the swapped
        // play commands, and tab 1 as the last selected tab.
        var prefs = PrefsSaves.getCurrentPreferences();
        assertTrue(prefs.node("actors").get("keyCodes", "").startsWith("W Z D S "));
        assertEquals("AUTO_PLAY", prefs.node("actors/0").get("playCommand", ""));
        assertEquals("MANUAL_PLAY#0", prefs.node("actors/2").get("playCommand", ""));
        assertEquals(1, prefs.node("optionsStage").getInt("selectedTab", -1));
    }
}
