/*
 * Plays practice 0 of "ConjugThema" set to "chanter\nje" with sound off and answers through the
 * text field, then checks the stored grades and solution. The second test loads all 21 practices
 * and requires each to hold one question per verb and person, with a rule and an expected text
 * each. The third loads malformed.txt and requires that lines without exactly five fields are
 * skipped.
 */
package fr.mibevan.patrice.savolo.conjug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.savolo.biz.Result;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.ui.Fx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConjugTest {

    @TempDir
    Path configDir;

    @Test
    void aPracticeLoadedFromItsFileChecksTheAnswers() throws Exception {
        var context = Fx.context(configDir);
        var stores = context.getStores();
        // Sound is off, so unlike CharsTest nothing waits for speech before answering.
        stores.soundEnabledProperty().set(false);
        Practice present = Fx.practice(context, "ConjugThema", 0);
        stores.setPracticeConfig(ThemaPractice.create(present, stores), "chanter\nje".getBytes(StandardCharsets.UTF_8));

        var window = Fx.play(context, present);
        assertTrue(Fx.nodes(window, Label.class).stream().anyMatch(l -> l.getText().contains("« chanter » avec « je »")));
        var field = Fx.nodes(window, TextField.class).getFirst();
        // The field opens holding the verb.
        assertEquals("chanter", Fx.call(field::getText));
        // The right form, graded 20 below.
        answer(field, "chante");
        // Enter again goes to the next question: the same one, the only one chosen.
        answer(field, "");
        // A wrong form, graded 0 below.
        answer(field, "chanté");
        Fx.run(window::hide);

        assertEquals(List.of(20, 0), stores.getResultStream().map(Result::meanGrade).toList());
        // The solution is stored as a string id and reads back as the full sentence "Je chante.".
        assertEquals("Je chante.", stores.getString(stores.getResultStream().toList().getFirst().solution()));
    }

    private static void answer(TextField field, String text) throws Exception {
        // Text and Enter are applied together on the FX thread.
        Fx.run(() -> {
            field.setText(text);
            field.fireEvent(new ActionEvent());
        });
    }

    @Test
    void everyPracticeFileIsACompleteGridOfVerbsAndPersons() {
        var context = Fx.context(configDir);
        for (int i = 0; i < 21; i++) {
            var practice = (ConjugPractice) Fx.practice(context, "ConjugThema", i);
            var questions = practice.getQuestions();
            assertTrue(questions.size() >= 2, practice.toString());
            // E.g. 3 verbs and 6 persons must give 18 questions.
            assertEquals(practice.getVerbs().size() * practice.getPersons().size(), questions.size(), practice.toString());
            questions.forEach(q -> assertTrue(!q.getRule().isEmpty() && !q.getExpectedText().isEmpty(), practice.toString()));
        }
    }

    @Test
    void aLineWithoutExactlyFiveFieldsIsSkipped() {
        var resources = ConjugResources.loadResources("malformed.txt");
        // Only the "vais" and "va" lines have five fields and are kept.
        assertEquals(List.of("vais", "va"), resources.getQuestions().stream().map(ConjugQuestion::getExpectedText).toList());
        assertEquals(" !", resources.getQuestions().getLast().getEndText());
        // Persons keep the order they appear in.
        assertEquals(List.of("je", "il"), List.copyOf(resources.getPersons()));
    }
}
