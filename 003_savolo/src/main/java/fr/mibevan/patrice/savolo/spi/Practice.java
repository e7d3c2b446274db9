package fr.mibevan.patrice.savolo.spi;

import javafx.scene.control.Button;

/**
 * A practice. The entry point of any practice plugin.
 */
public interface Practice {

    /**
     * this string will be displayed on the root frame.
     *
     * @return the string
     */
    @Override
    String toString();

    /**
     * The parent thema.
     *
     * @return one of the {@link Thema} in the application.
     */
    Thema getThema();

    /**
     * Returr a {@link ViewController} that gives the configuration
     * View of the practice. The view MUST NOT call methods on
     * {@link QuestionSelector} during construction, {@code start} or
     * {@code stop}.
     *
     * @param environment the Environment providing context services.
     * @param okButton    the OK button.
     *
     * @return the ViewController
     */
    ViewController createConfigController(Environment environment, Button okButton);

    /**
     * Returr a {@link ViewController} that gives the learning
     * view of the practice. The view MUST NOT call methods on
     * {@link QuestionSelector} during construction, {@code start} or
     * {@code stop}.
     *
     * @param environment the Environment providing context services.
     * @param selector    the QuestionSelector
     *
     * @return the ViewController
     */
    ViewController createLearnController(Environment environment, QuestionSelector selector);

    /**
     * Returr a {@link ViewController} that gives the playing
     * view of the practice. The view MUST NOT call methods on
     * {@link QuestionSelector} during construction, {@code start} or
     * {@code stop}.
     *
     * @param environment the Environment providing context services.
     * @param selector    the QuestionSelector
     *
     * @return the ViewController
     */
    ViewController createPlayController(Environment environment, QuestionSelector selector);

    /**
     * Maps a raw grade  provide by this practice to a scaled standard {@code double} grade in interval 0.0 .. 20.0 .
     *
     * @param rawGrade the raw grad
     *
     * @return the scaled standard grade
     */
    double getGrade(double rawGrade);

}
