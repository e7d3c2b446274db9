/*
 * Sets practice 2 of "CharsThema" to the config "Monospaced\n7" and plays it, which must show one
 * answer button "7" in Monospaced at size 64. Once the question has been spoken, typing "7" on the
 * tile pane records one result. After the response is spoken, each label in the banner must get
 * its full preferred width, and the stored mean grade must be 20.
 */
package fr.mibevan.patrice.savolo.chars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.savolo.biz.Result;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.ui.Fx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.TilePane;
import javafx.scene.text.Font;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CharsTest {

    @TempDir
    Path configDir;

    @Test
    void theSpokenCharacterIsAnsweredByItsKeyInTheChosenFont() throws Exception {
        var context = Fx.context(configDir);
        var stores = context.getStores();
        var digits = Fx.practice(context, "CharsThema", 2);
        stores.setPracticeConfig(ThemaPractice.create(digits, stores), "Monospaced\n7".getBytes(StandardCharsets.UTF_8));

        var window = Fx.play(context, digits);
        var tiles = Fx.nodes(window, TilePane.class).getFirst();
        // Only buttons with the codepoint-button style class are answer keys.
        var buttons = Fx.nodes(window, Button.class).stream().filter(b -> b.getStyleClass().contains("codepoint-button")).toList();
        assertEquals(List.of("7"), buttons.stream().map(Button::getText).toList());
        assertEquals(Font.font("Monospaced", 64), buttons.getFirst().getFont());
        // Keys are ignored while the question is spoken.
        Fx.waitUntil(() -> !context.getMediaSequencer().soundPlayingProperty().get());
        // A KEY_TYPED event carries the character "7" and the code UNDEFINED; it is fired on the
        // FX thread at the tile pane.
        Fx.run(() -> tiles.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "7", "", KeyCode.UNDEFINED, false, false, false, false)));
        // Waiting for the stored result shows the key was taken as an answer.
        Fx.waitUntil(() -> stores.getResultStream().count() == 1);
        Fx.waitUntil(() -> !context.getMediaSequencer().soundPlayingProperty().get());
        // The banner's response, grade and mean read in full, however narrow the dialog.
        Fx.run(() -> window.getScene().getRoot().layout());
        for (Label label : Fx.nodes(window, Label.class).stream().filter(l -> l.getParent().getStyleClass().contains("banner-root")).toList()) {
            // A width below the preferred width would mean the label's text is cut short; the
            // label's text is the failure message.
            assertTrue(Fx.call(() -> label.getWidth() >= label.prefWidth(-1)), label.getText());
        }
        Fx.run(window::hide);

        // 20 is the grade the right answer earns.
        assertEquals(20, stores.getResultStream().map(Result::meanGrade).findFirst().orElseThrow());
    }
}
