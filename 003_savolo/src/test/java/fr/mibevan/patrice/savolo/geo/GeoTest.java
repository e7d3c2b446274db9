/*
 * Plays practice 2 of "GeoThema" set to Bretagne and Corse with sound off, clicking first inside
 * the asked region and then inside the other one. The two results must be right then wrong.
 * Another test traces, for each of the 11 practices, every place from its card image and requires
 * the traced shape to contain that place's first inside point and no other place's. Two more tests
 * cover skipped malformed lines and the text formats. part finds a place by name, and click fires
 * a primary click at a place's first inside point.
 */
package fr.mibevan.patrice.savolo.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.ui.Fx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoTest {

    @TempDir
    Path configDir;

    @Test
    void aClickInsideTheAskedPlaceIsRightAndInsideAnotherWrong() throws Exception {
        var context = Fx.context(configDir);
        var stores = context.getStores();
        stores.soundEnabledProperty().set(false);
        var regions = (GeoPractice) Fx.practice(context, "GeoThema", 2);
        // Apart from its first line, the config lists the two places used in the test.
        stores.setPracticeConfig(ThemaPractice.create(regions, stores),
                "X\nBretagne\nCorse".getBytes(StandardCharsets.UTF_8));

        var window = Fx.play(context, regions);
        // Clicks are fired at the card pane, the StackPane carrying the stack-pane style class.
        var card = Fx.nodes(window, StackPane.class).stream()
                .filter(p -> p.getStyleClass().contains("stack-pane")).findFirst().orElseThrow();
        var question = Fx.nodes(window, Text.class).stream()
                .filter(t -> t.getStyleClass().contains("question-text")).findFirst().orElseThrow();
        // The second rule asks for the region of a prefecture.
        click(card, part(regions, asked(question)));
        var next = Fx.nodes(window, Button.class).stream()
                .filter(b -> b.getText().equals("Continuer")).findFirst().orElseThrow();
        // Continuer moves to the next question.
        Fx.run(next::fire);
        // Clicking in the region not asked must be graded as wrong.
        click(card, part(regions, asked(question).equals("Bretagne") ? "Corse" : "Bretagne"));
        Fx.run(window::hide);

        // A mean grade above 0 counts as right.
        assertEquals(List.of(true, false), stores.getResultStream().map(r -> r.meanGrade() > 0).toList());
    }

    private static String asked(Text question) throws Exception {
        // Only two places are configured, so a question naming Rennes asks for Bretagne and any
        // other asks for Corse.
        return Fx.call(question::getText).contains("Rennes") ? "Bretagne" : "Corse";
    }

    @Test
    void everyPlaceOfEveryCardIsTracedFromItsMapAroundItsOwnPoints() throws Exception {
        var context = Fx.context(configDir);
        for (int i = 0; i < 11; i++) {
            var practice = (GeoPractice) Fx.practice(context, "GeoThema", i);
            // Each practice's card is the GIF data/<card name>.gif beside GeoPractice;
            // requireNonNull fails the test when it is missing.
            var image = new Image(Objects.requireNonNull(GeoPractice.class.getResource(
                    "data/" + practice.getCardName() + ".gif")).toExternalForm());
            var builder = new GeoShapeBuilder(image);
            var parts = practice.getParts();
            assertTrue(parts.size() >= 3 && practice.getRules().size() >= 2, practice.toString());
            for (var part : parts) {
                // The shape is traced from the place's first inside point.
                var shape = builder.buildShape(part.physic.includedPoints().getFirst());
                for (var other : parts) {
                    var point = other.physic.includedPoints().getFirst();
                    // True only for the place itself: the shape must hold its own point and no
                    // other place's first point.
                    assertEquals(other == part, shape.contains(point.x(), point.y()), practice + ": " + part + "/" + other);
                }
                for (var rule : practice.getRules()) {
                    // Every place must give a non-blank question and response for every rule.
                    assertFalse(part.formatText(rule.questionFormat()).isBlank());
                    assertFalse(part.formatText(rule.responseFormat()).isBlank());
                }
            }
        }
    }

    @Test
    void aMalformedPlaceLineIsSkipped() {
        var resources = GeoResources.loadResources("malformed.txt");
        // Both rules are kept; only a place line is malformed.
        assertEquals(List.of("nom", "capitale"), resources.rules.stream().map(GeoResources.GeoRule::toString).toList());
        assertEquals(List.of("France", "Portugal"), resources.parts.stream().map(GeoResources.Part::toString).toList());
        // Portugal, the last part kept, has one excluded point.
        assertEquals(1, resources.parts.getLast().physic.excludedPoints().size());
    }

    @Test
    void formatsPutNamesGenderedWordsAndDollars() {
        // A trailing $P or $F marks the gender of a name; "Pays-Bas$P" picks "les " and "Corse$F"
        // picks "la " from the $G0 list.
        var namings = List.of(new GeoResources.Naming("Pays-Bas$P"), new GeoResources.Naming("Amsterdam"));
        // "$$" gives one "$", $N0 and $N1 give the names, and the first letter is capitalised:
        // "où" becomes "Où" and "la" becomes "La".
        assertEquals("Où sont 2$ : les Pays-Bas, Amsterdam ?",
                GeoResources.GeoRule.formatText("où sont 2$$ : $G0/le /la /les /les /$N0, $N1 ?", namings));
        assertEquals("La Corse", GeoResources.GeoRule.formatText("$G0/le /la /les /les /$N0",
                List.of(new GeoResources.Naming("Corse$F"))));
    }

    private static GeoResources.Part part(GeoPractice practice, String name) {
        // Matches on the place's toString, its name; orElseThrow fails when none matches.
        return practice.getParts().stream().filter(p -> p.toString().equals(name)).findFirst().orElseThrow();
    }

    private static void click(Node card, GeoResources.Part part) throws Exception {
        var point = part.physic.includedPoints().getFirst();
        Fx.run(() -> {
            // The place's point is in card coordinates, so it is turned into scene coordinates for
            // the event.
            var scene = card.localToScene(point.x(), point.y());
            // A single primary-button click, with the primary button down and still since the
            // press, and no pick result.
            card.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY,
                    1, false, false, false, false, true, false, false, false, false, true, null));
        });
    }
}
