/*
 * End-to-end tests of the program: they load the themas and check their help and grading, play one
 * addition answer through the Play dialog and read it back from a fresh context, drive the filters
 * of the Results dialog, and load the help tree. Each test builds its context over its own
 * temporary folder through the Fx helpers, which run the dialog code on the JavaFX thread.
 */
package fr.mibevan.patrice.savolo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.biz.HelpTreeLoader;
import fr.mibevan.patrice.savolo.biz.Result;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.spi.Thema;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavoloTest {

    /**
     * A fresh folder per test, so stored settings and results never carry over between tests.
     */
    @TempDir
    Path configDir;

    @Test
    void theFourThemesAreFoundWithTheirPracticesAndHelp() {
        var context = Fx.context(configDir);
        assertEquals(List.of("Conjugaison", "Géographie", "Lettres et chiffres", "Opérations"),
                context.getThemas().stream().map(Thema::toString).toList());
        for (Thema thema : context.getThemas()) {
            assertTrue(thema.getHelpContent().contains("<h1>"), thema.toString());
            // Each practice grades a quick answer 20 and a very slow one 0.
            thema.getPractices().forEach(practice -> {
                assertEquals(20.0, practice.getGrade(0), practice.toString());
                assertEquals(0.0, practice.getGrade(1000), practice.toString());
                assertTrue(practice.getGrade(30) < practice.getGrade(15), practice.toString());
            });
        }
    }

    @Test
    void anOperAnswerIsGradedStoredAndReadBackAfterARestart() throws Exception {
        var context = Fx.context(configDir);
        // This setting is checked again after the restart, to prove it was saved.
        context.getStores().soundEnabledProperty().set(false);
        var addition = Fx.practice(context, "OperThema", 0);
        // Only bit 2 is set, so the practice config selects the table of 2 alone, and every
        // question must end in "+2=".
        var tables = new BitSet();
        tables.set(2);
        context.getStores().setPracticeConfig(ThemaPractice.create(addition, context.getStores()), tables.toByteArray());

        var window = Fx.play(context, addition);
        var texts = Fx.nodes(window, Text.class).stream().map(Text::getText).toList();
        var question = texts.stream().filter(t -> t.matches("\\d+\\+2=")).findFirst().orElseThrow();
        // For a question "7+2=", the text before '+' is "7", giving the answer 9.
        int answer = Integer.parseInt(question.substring(0, question.indexOf('+'))) + 2;
        var field = Fx.nodes(window, TextField.class).getFirst();
        Fx.run(() -> {
            field.setText(String.valueOf(answer));
            field.commitValue();
            // The action event stands in for the Enter key, which submits the committed answer.
            field.fireEvent(new javafx.event.ActionEvent());
        });
        // Hiding the window lets showAndWait return before the stores are saved.
        Fx.run(window::hide);
        context.getStores().save();

        // A second context built over the same folder reads back only what save wrote there.
        var restarted = new Context(null, System.currentTimeMillis(), configDir, configDir, configDir);
        var results = restarted.getStores().getResultStream().toList();
        assertEquals(1, results.size());
        assertTrue(results.getFirst().meanGrade() > 15);
        assertEquals("Table de 2", restarted.getStores().getString(results.getFirst().rule()));
        // The stored solution is the question followed by the answer, for example "7+2=9".
        assertEquals(question + answer, restarted.getStores().getString(results.getFirst().solution()));
        assertEquals(false, restarted.getStores().soundEnabledProperty().get());
    }

    @Test
    void resultsAreFilteredByDateAndPracticeAndGrouped() throws Exception {
        var context = Fx.context(configDir);
        var stores = context.getStores();
        var addition = ThemaPractice.create(Fx.practice(context, "OperThema", 0), stores);
        var subtraction = ThemaPractice.create(Fx.practice(context, "OperThema", 1), stores);
        // Three additions with distinct solutions and grades 20, 10 and 0, plus one subtraction
        // graded 20: four results in all.
        for (int grade : new int[] {20, 10, 0}) {
            stores.addResult(new Result(addition.thema(), addition.practice(), stores.getId("r"), stores.getId("s" + grade), grade));
        }
        stores.addResult(new Result(subtraction.thema(), subtraction.practice(), stores.getId("r"), stores.getId("s"), 20));

        Window window = Fx.open(() -> ResultsController.showAndWait(context, null));
        @SuppressWarnings("unchecked")
        TableView<Result> table = Fx.nodes(window, TableView.class).getFirst();
        @SuppressWarnings("unchecked")
        List<ComboBox<Object>> combos = (List<ComboBox<Object>>) (List<?>) Fx.nodes(window, ComboBox.class);
        var dates = combos.get(0);
        var practices = combos.get(1);
        var groupings = combos.get(2);
        // By default: this session's results, grouped by practice.
        assertEquals(2, Fx.call(() -> table.getItems().size()));
        Fx.run(() -> groupings.getSelectionModel().select(1));
        // Grouping 1 puts all four results into one row.
        assertEquals(List.of(4), Fx.call(() -> table.getItems().stream().map(Result::gradeCount).toList()));
        Fx.run(() -> groupings.getSelectionModel().select(0));
        assertEquals(4, Fx.call(() -> table.getItems().size()));
        Fx.run(() -> practices.getSelectionModel().select(
                practices.getItems().stream().filter(p -> p.toString().endsWith(": Additions")).findFirst().orElseThrow()));
        // Only the three additions remain once the practice filter is set.
        assertEquals(3, Fx.call(() -> table.getItems().size()));
        Fx.run(() -> groupings.getSelectionModel().select(3));
        // Grouping 3 gives three rows, with means 0, 10 and 20 in that order.
        assertEquals(List.of(0, 10, 20), Fx.call(() -> table.getItems().stream().map(Result::meanGrade).toList()));
        // Since the last practice started, which is after these results.
        context.setPlayStartTime();
        Thread.sleep(5);
        // The last date choice keeps results after the play start time, and all four were added
        // before it.
        Fx.run(() -> dates.getSelectionModel().select(dates.getItems().getLast()));
        assertEquals(0, Fx.call(() -> table.getItems().size()));
        Fx.run(window::hide);
    }

    @Test
    void theHelpTreeListsItsPages() {
        // The tree file is read as a resource beside HelpController.
        var root = HelpTreeLoader.load(HelpController.class, "data/helptree.txt");
        assertEquals("Savolo", root.getValue().toString());
        assertEquals(4, root.getChildren().size());
        assertTrue(root.getChildren().getLast().getValue().urlString().endsWith("data/help/contact.html"));
    }
}
