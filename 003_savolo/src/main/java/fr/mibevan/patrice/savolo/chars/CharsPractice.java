/*
 * Represents one practice: a display name, the distinct characters it drills, and factories for
 * its config, learn and play controllers. The learn and play controllers are the same class, told
 * apart by a play flag. Each controller reads this practice's codepoints and combines them with
 * the saved config.
 */
package fr.mibevan.patrice.savolo.chars;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;

public class CharsPractice implements Practice {
    private final CharsThema thema;
    private final String name;
    private final Set<Integer> codepoints;

    CharsPractice(CharsThema thema, String name, String codepoints) {
        this.thema = thema;
        this.name = name;
        // Duplicate characters in the string collapse into one entry, and iteration order is that
        // of the collected set.
        this.codepoints = codepoints.codePoints().boxed().collect(Collectors.toSet());
    }

    @Override
    public CharsThema getThema() {
        return thema;
    }

    @Override
    public String toString() {
        return name;
    }

    Set<Integer> getCodepoints() {
        return this.codepoints;
    }

    @Override
    public ViewController createConfigController(Environment environment, Button okButton) {
        return new CharsConfigController(this, environment, okButton);
    }

    @Override
    public ViewController createLearnController(Environment environment, QuestionSelector questionSelector) {
        return new CharsPlayController(this, environment, questionSelector, false);
    }

    @Override
    public ViewController createPlayController(Environment environment, QuestionSelector questionSelector) {
        return new CharsPlayController(this, environment, questionSelector, true);
    }

    @Override
    public double getGrade(double sec) {
        // The grade drops one point per second after 4 seconds and is kept between 0 and 20. For
        // example, 3 s gives 20, 10 s gives 14 and 30 s gives 0.
        return Math.clamp(24.0 - sec, 0.0, 20.0);
    }
}
