/*
 * Represents one conjugation exercise. It names itself, creates the configuration, learning and
 * playing controllers, and turns a time into a grade. Its questions, verbs and persons come from a
 * resource file loaded on first use and held only through a soft reference, so the file is loaded
 * again after the garbage collector clears them.
 */
package fr.mibevan.patrice.savolo.conjug;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Set;

import javafx.scene.control.Button;

import org.jspecify.annotations.Nullable;

public class ConjugPractice implements Practice {

    private final ConjugThema thema;
    private final String name;
    private final String resourceName;
    private @Nullable SoftReference<ConjugResources> resourcesRef = null;

    ConjugPractice(ConjugThema thema, String name, String resourceName) {
        this.thema = thema;
        this.name = name;
        this.resourceName = resourceName;
    }

    @Override
    public ConjugThema getThema() {
        return thema;
    }

    @Override
    public String toString() {
        return name;
    }

    List<ConjugQuestion> getQuestions() {
        return getResources().getQuestions();
    }

    Set<String> getVerbs() {
        return getResources().getVerbs();
    }

    Set<String> getPersons() {
        return getResources().getPersons();
    }

    private ConjugResources getResources() {
        // Reads the field into a local once, so the null check and get act on the same reference.
        SoftReference<ConjugResources> resRef = resourcesRef;
        ConjugResources resources = resRef != null ? resRef.get() : null;
        if (resources != null) {
            return resources;
        }
        // Reloads from the file when nothing was loaded yet or the reference was cleared under
        // memory pressure.
        resources = ConjugResources.loadResources(resourceName);
        resourcesRef = new SoftReference<>(resources);
        return resources;
    }


    @Override
    public ViewController createConfigController(Environment environment, Button okButton) {
        return new ConjugConfigController(this, environment, okButton);
    }

    @Override
    public ViewController createLearnController(Environment environment, QuestionSelector questionSelector) {
        return new ConjugPlayController(this, environment, questionSelector, false);
    }

    @Override
    public ViewController createPlayController(Environment environment, QuestionSelector questionSelector) {
        return new ConjugPlayController(this, environment, questionSelector, true);
    }

    @Override
    public double getGrade(double sec) {
        // Linear grade clamped to 0..20. It is 20 up to about 10 seconds (23.333 - 10*0.333 =
        // 20.003), about 10 at 40 (23.333 - 13.32), and 0 from about 70 on.
        return Math.clamp(23.333 - sec * 0.333, 0.0, 20.0);
    }
}
