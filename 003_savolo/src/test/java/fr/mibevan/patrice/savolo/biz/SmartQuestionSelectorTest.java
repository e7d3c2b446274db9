/*
 * Records ten past results with grade 20 for question "known", gives the selector the questions
 * "known" and "new", and counts how often index 0, the known one, is drawn in 2000 picks. With
 * weights near 2.6 against 22.2, index 0 is expected about 2.6 / 24.8 ≈ 0.105 of the time, so
 * about 210 times, and the test accepts any count strictly between 100 and 400.
 */
package fr.mibevan.patrice.savolo.biz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.savolo.spi.SimpleQuestion;
import fr.mibevan.patrice.savolo.ui.Fx;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartQuestionSelectorTest {

    @TempDir
    Path configDir;

    @Test
    void wellKnownQuestionsAreAskedLessOften() {
        var context = Fx.context(configDir);
        var stores = context.getStores();
        var practice = Fx.practice(context, "OperThema", 0);
        var themaPractice = ThemaPractice.create(practice, stores);
        // Ten perfect answers in past sessions for the first question.
        for (int i = 0; i < 10; i++) {
            // The string ids match the SimpleQuestion("r", "known") given to the selector below,
            // and 20 is the grade stored.
            stores.addResult(new Result(themaPractice.thema(), themaPractice.practice(), stores.getId("r"),
                    stores.getId("known"), 20));
        }
        var selector = new SmartQuestionSelector(context, themaPractice, new PracticeState(practice), getClass());
        selector.init(List.of(new SimpleQuestion("r", "known"), new SimpleQuestion("r", "new")));

        int known = 0;
        for (int i = 0; i < 2000; i++) {
            // nextQuestion returns an index into the list passed to init.
            known += selector.nextQuestion() == 0 ? 1 : 0;
        }
        // Weights about 2.6 against 22.2: the known question comes about once in nine.
        assertTrue(known > 100 && known < 400, "known asked " + known + " times");
    }
}
