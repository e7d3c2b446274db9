/*
 * Holds one fixed rule and solution pair and compares by content, so it equals any Question,
 * whatever its class, whose rule and solution match.
 */
package fr.mibevan.patrice.savolo.spi;

import org.jspecify.annotations.Nullable;

/**
 * A basic question implementation : a rule and a solution.
 */
public class SimpleQuestion implements Question {
    private final String rule;
    private final String solution;

    /**
     * Constructor.
     *
     * @param ruleText     the rule
     * @param solutionText the solution
     */
    public SimpleQuestion(String ruleText, String solutionText) {
        rule = ruleText;
        solution = solutionText;
    }

    @Override
    public final String getRule() {
        return rule;
    }

    @Override
    public final String getSolution() {
        return solution;
    }

    @Override
    public final boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }

        if (object instanceof Question other) {
            // Equality reads only the other side's getRule and getSolution, as the Question
            // contract allows; the methods are final, so subclasses cannot change this comparison.
            return rule.equals(other.getRule()) && solution.equals(other.getSolution());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Combines both strings in the usual 31-multiplier way, so equal rule and solution give
        // equal hashes among SimpleQuestion instances.
        return rule.hashCode() * 31 + solution.hashCode();
    }
}
