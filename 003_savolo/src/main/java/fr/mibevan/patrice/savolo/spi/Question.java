package fr.mibevan.patrice.savolo.spi;

import org.jspecify.annotations.Nullable;

/**
 * A question : value object issued by the question store, given to the
 * question selector, that in turns will present it to a question solver.
 * Solvers know the question implementation class. So it can be used to
 * pass data to implementation classes. To focus on a simple stupid usage,
 * a Question is merely a rule and a solution.
 */
public interface Question {

    /**
     * A rule containing all data that a solver can use to send an
     * answer.
     *
     * @return the rule
     */
    String getRule();

    /**
     * A solution, a correct answer. Even if it is not the only one, it
     * allow to check weather the answer was correct, and remove the question
     * from the set if it was.
     *
     * @return the solution
     */
    String getSolution();

    /**
     * Returrs {@code true} if the object is either :
     * <ul>
     *     <li>a Question implementation equals to it, or</li>
     *     <li>any {@code Object} having the same rule and solution that
     *     this one.</li>
     * </ul>
     *
     * Most implementations of this interface should equals themselves
     * to any Question by checking {@code instance==}, but in some cases
     * it can be easier to manipulate non Question instances with equal
     * rule and solution.
     *
     * @param object the Object
     *
     * @return the {@code boolean}
     */
    @Override
    boolean equals(@Nullable Object object);

    /**
     * Implements {@code hashCode} of {@link Object}
     *
     * @return the {@code int} value
     */
    @Override
    int hashCode();
}
