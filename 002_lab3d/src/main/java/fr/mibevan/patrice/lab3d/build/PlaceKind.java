/*
 * Lists the kinds a cell can have. Each kind carries two flags, isAlley and isStaircase, and the
 * add methods give the only allowed way to stack a staircase onto a cell. STAIRCASE_GROUNDCEILING
 * is the case where a staircase reaches the cell from below and another leaves it going up.
 */
package fr.mibevan.patrice.lab3d.build;

public enum PlaceKind {
    DEFINITIVE_WALL(false, false),
    WALL(false, false),
    DEFINITIVE_ALLEY(true, false),
    ALLEY(true, false),
    ALLEY_EXIT(true, false),
    STAIRCASE_GROUND(true, true),
    STAIRCASE_GROUNDCEILING(true, true),
    /**
     * The upper end of a staircase is not walkable as an alley, so isAlley is false while
     * isStaircase stays true.
     */
    STAIRCASE_CEILING(false, true);

    private final boolean isAlley;
    private final boolean isStaircase;

    private PlaceKind(boolean isAlley, boolean isStaircase) {
        this.isAlley = isAlley;
        this.isStaircase = isStaircase;
    }

    public boolean isAlley() {
        return isAlley;
    }

    public boolean isStaircase() {
        return isStaircase;
    }

    public boolean isStaircaseGround() {
        return (this == STAIRCASE_GROUND) || (this == STAIRCASE_GROUNDCEILING);
    }

    public boolean isStaircaseCeiling() {
        return (this == STAIRCASE_CEILING) || (this == STAIRCASE_GROUNDCEILING);
    }

    /**
     * Only WALL and STAIRCASE_CEILING can take a staircase foot. Any alley kind throws, so a
     * staircase cannot be placed onto an existing passage.
     */
    public PlaceKind addStaircaseGround() {
        return switch (this) {
            case WALL -> STAIRCASE_GROUND;
            case STAIRCASE_CEILING -> STAIRCASE_GROUNDCEILING;
            default -> throw new IllegalStateException("Cannot add a staircase ground to " + this);
        };
    }

    /**
     * The mirror of addStaircaseGround: WALL becomes a ceiling end, and a cell that already has a
     * foot becomes GROUNDCEILING.
     */
    public PlaceKind addStaircaseCeiling() {
        return switch (this) {
            case WALL -> STAIRCASE_CEILING;
            case STAIRCASE_GROUND -> STAIRCASE_GROUNDCEILING;
            default -> throw new IllegalStateException("Cannot add a staircase ceiling to " + this);
        };
    }
}
