/*
 * Declares the function shapes through which Cells reads, tests and rewrites one packed cell
 * state, usually filled with Cell method references. Setters return the new state and Cells writes
 * it back. Or, And and Not combine Cell tests into compound predicates, such as "trace of a kid".
 */
package fr.mibevan.patrice.lab.game;

/**
 * Some utilities to manage cell value.
 * See {@link Cell}.
 */
final class CellOps {
    private CellOps() {
    }

    /**
     * Fits argument-free Cell setters such as clearGadget.
     */
    @FunctionalInterface
    interface OpSetVoid {
        int transform(int value);
    }

    /**
     * The second argument is a field value such as a gadget or actor number, not necessarily a
     * single bit.
     */
    @FunctionalInterface
    interface OpSetInt {
        int transform(int value, int bit);
    }

    @FunctionalInterface
    interface OpGetInt {
        int get(int cell);
    }

    @FunctionalInterface
    interface OpGetBoolParam {
        boolean test(int cell, int i);
    }

    @FunctionalInterface
    interface OpGetBool {
        boolean test(int cell);
    }

    /**
     * Stops at the first true predicate; with no predicates it returns false.
     */
    static class Or implements OpGetBool {
        private final OpGetBool[] predicates;

        Or(OpGetBool... predicates) {
            this.predicates = predicates;
        }

        @Override
        public boolean test(int cell) {
            for (OpGetBool p : predicates) {
                if (p.test(cell)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stops at the first false predicate; with no predicates it returns true.
     */
    static class And implements OpGetBool {
        private final OpGetBool[] predicates;

        And(OpGetBool... predicates) {
            this.predicates = predicates;
        }

        @Override
        public boolean test(int cell) {
            for (OpGetBool p : predicates) {
                if (!p.test(cell)) {
                    return false;
                }
            }
            return true;
        }
    }

    static class Not implements OpGetBool {
        private final OpGetBool predicate;

        Not(OpGetBool predicate) {
            this.predicate = predicate;
        }

        @Override
        public boolean test(int cell) {
            return !predicate.test(cell);
        }
    }
}
