package fr.mibevan.patrice.savolo.spi;

import java.util.List;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * The core service that allows any practice to run with the same program
 * logic. A QuestionSelector is created during a practice session,
 * initialized with a set of questions. This can be done from a long term
 * memory as well as randomly.
 *
 * A practice lets the user learn about the questions then a session is
 * started for this set of questions. solvers may call methods of the
 * selector on any thread.
 *
 * After that a QuestionSelector gives questions to the solver, through
 * {@code nextQuestion}, allowing the solver to send user answer through the
 * {@code answerReceived} method.
 */
public interface QuestionSelector {

    /**
     * A set of questions.
     *
     * @param questions the set of question.
     */
    void init(List<? extends Question> questions);

    /**
     * Return index of next question to show. The Choosing routine is
     * encapsulated, and the solver relies on {@code init} to give it the initial set,
     * and to {@code answerReceived} method to inform the selector of eventual progress.
     *
     * @return the index of the question
     *
     * @throws IllegalStateException if this is called in an incorrect sequential order
     *                               after {@link #answerReceived(boolean)}
     */
    int nextQuestion();

    /**
     * Inform the selector that the answer was correct. The selector will
     * use an algorithm according of its implementation, to choose the
     * next question.
     *
     * @param correct a boolean {@code true} if the answer was marked as correct.
     *
     * @throws IllegalStateException    if this is called in an incorrect sequential order
     *                                  after {@link #nextQuestion()}
     *                                  to provide a previously given question.
     * @throws IndexOutOfBoundsException if there are no more questions.
     */
    void answerReceived(boolean correct);

    /**
     * Return a {@link ReadOnlyBooleanProperty} that is {@code true} if the
     * user has to reply. If the parent view is visible, this allows the
     * view to send scene input state changes to the selector, for the &#34;wait
     * for user input&#34; functionality.
     *
     * @return the ReadOnlyBooleanProperty
     */
    ReadOnlyBooleanProperty awaitingResponseProperty();

}
