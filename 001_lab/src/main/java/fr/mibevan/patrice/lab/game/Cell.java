/*
 * Packs the whole state of one labyrinth cell into an int and reads it back through static
 * helpers, so a grid can hold plain ints. The low two bits give the kind (00 wall, 01 alley, 10
 * dynamited, 11 gadgeted). Higher bits hold flags, an actor number, a trace direction, and either
 * a gadget number or a per-actor awareness bitmap. Every setter returns a new int and leaves its
 * argument unchanged, so callers must store the result. The two color methods turn a state into a
 * CellColorEncoding code for rendering, and toString gives a readable dump.
 */
package fr.mibevan.patrice.lab.game;

/**
 * Represent a data of the game: a labyrinth cell.
 * <p/>
 * It is an {@code int} encoded as follow.
 * <p/>
 * The 'aa' describes the kind of element of a cell. If two bits, then:
 * <pre>
 * aa00 = wall
 * aa01 = alley
 * aa10 = dynamited
 * aa11 = gadgeted alley
 * </pre>
 * <ul>
 * <li>If (a == 01) then the alley can contain:
 * <ul>
 * <li>If (P == 1) then a present actor and N is actor#.</li>
 * <li>If (L == 1) then a leaved actor and M describes its type, D
 * describes its direction.
 * <ul>
 * <li>If (M == 1) then the leaved actor is a monster else it's a kid
 * (and W, if any, describes its state)</li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * <li>If (a == 11) then the alley can contain:
 * <ul>
 * <li>a gadget</li>
 * </ul>
 * </li>
 * <li>If (a == 10) then the wall is dynamited and:
 * <ul>
 * <li>If actor is aware, then W is 1</li>
 * </ul>
 * </li>
 * </ul>
 */
final class Cell {
    private Cell() {
    }

    /**
     * Bits in use: 0-1 kind, 2 present actor, 3 trace, 4 trace is a monster, 5 kid blind, 6
     * monster blind, 11-13 actor number, 14-15 trace direction, 16-23 gadget number or dynamite
     * awareness bitmap. DYNAMITED_SHIFT and GADGET_SHIFT both name bit 1, the high bit of the
     * kind, so setting it turns 00 into 10 and 01 into 11. The gadget number and the awareness
     * bitmap share bits 16-23.
     */
    private static final int ALLEY_SHIFT = 0;
    private static final int ALLEY_MASK = 0b11;
    private static final int DYNAMITED_SHIFT = 1;
    private static final int DYNAMITED_AWARE_BITMAP_SHIFT = 16;
    private static final int DYNAMITED_AWARE_BITMAP_MASK = 0xff;
    private static final int GADGET_SHIFT = 1;
    private static final int GADGET_NUMBER_SHIFT = 16;
    private static final int GADGET_NUMBER_MASK = 0xff;
    private static final int INITIALLY_ALLEY_SHIFT = 0;
    private static final int PRESENT_ACTOR_SHIFT = 2;
    private static final int ACTOR_NUMBER_SHIFT = 11;
    private static final int ACTOR_NUMBER_MASK = 0b111;
    private static final int LEAVED_ACTOR_SHIFT = 3;
    private static final int LEAVED_MONSTER_SHIFT = 4;
    private static final int LEAVED_ACTOR_DIR_SHIFT = 14;
    private static final int LEAVED_ACTOR_DIR_MASK = 0b11;
    private static final int KID_BLIND_SHIFT = 5;
    private static final int MONSTER_BLIND_SHIFT = 6;

    /**
     * An all-zero state is a bare wall with no flags, which is what a freshly allocated grid
     * holds.
     */
    static final int WALL = 0;
    static final int ALLEY = 0b01;

    /**
     * Clears the bit, then ORs in only the low bit of value (& binds tighter than |), e.g.
     * setBit(0b0101, 1, 1) gives 0b0111.
     */
    private static int setBit(int state, int shift, int value) {
        return state & ~(1 << shift) | ((value & 1) << shift);
    }

    private static int getBit(int state, int shift) {
        return (state >>> shift) & 1;
    }

    /**
     * The value is masked before shifting, so oversized input cannot spill into neighbouring
     * fields, e.g. setBits(s, 11, 0b111, 9) stores 1.
     */
    private static int setBits(int state, int shift, int mask, int value) {
        return state & ~(mask << shift) | ((value & mask) << shift);
    }

    private static int getBits(int state, int shift, int mask) {
        return (state >>> shift) & mask;
    }

    /**
     * True for any non-zero kind, so dynamited (10) and gadgeted (11) cells also count as alleys.
     */
    static boolean isAlley(int state) {
        return getBits(state, ALLEY_SHIFT, ALLEY_MASK) != 0;
    }

    static boolean isDynamitedAlley(int state) {
        return getBits(state, ALLEY_SHIFT, ALLEY_MASK) == 0b10;
    }

    static boolean isGadgetedAlley(int state) {
        return getBits(state, ALLEY_SHIFT, ALLEY_MASK) == 0b11;
    }

    /**
     * Clears only bit 1, turning kind 11 into 01; the old number stays in bits 16-23 but is
     * ignored, because getGadgetNumber requires kind 11.
     */
    static int clearGadget(int state) {
        if (!isAlley(state)) {
            throw new IllegalArgumentException("gadgets can only be found on alleys");
        }
        return setBit(state, GADGET_SHIFT, 0);
    }

    /**
     * Writes the 8-bit number, then sets bit 1, e.g. number 3 on a plain alley (0b01) gives
     * 0x30003.
     */
    static int setGadgetNumber(int state, int gadgetNumber) {
        if (!isAlley(state)) {
            throw new IllegalArgumentException("gadgets can only be found on alleys");
        }
        return setBit(setBits(state, GADGET_NUMBER_SHIFT, GADGET_NUMBER_MASK, gadgetNumber), GADGET_SHIFT, 1);
    }

    static int getGadgetNumber(int state) {
        if (!isGadgetedAlley(state)) {
            throw new IllegalArgumentException("there's not gadget here");
        }
        return getBits(state, GADGET_NUMBER_SHIFT, GADGET_NUMBER_MASK);
    }

    /**
     * Only kind 00 is accepted. The bitmap is replaced by the dynamiting actor's bit alone, then
     * bit 1 makes the kind 10, e.g. actor 2 on a bare wall gives 0x40002. Actor numbers of 8 or
     * more are masked away and leave the map empty.
     */
    static int setDynamitedAlley(int state, int actorNumber) {
        if (isAlley(state)) {
            throw new IllegalArgumentException("only a wall can be dynamited");
        }
        return setBit(setBits(state, DYNAMITED_AWARE_BITMAP_SHIFT, DYNAMITED_AWARE_BITMAP_MASK, 1 << actorNumber),
                DYNAMITED_SHIFT, 1);
    }

    /**
     * Sets the actor's bit at 16 + actorNumber and keeps the other actors' bits; the cell must
     * already have kind 10.
     */
    static int setDynamitedAware(int state, int actorNumber) {
        if (!isDynamitedAlley(state)) {
            throw new IllegalArgumentException("the cell wasn't dynamited");
        }
        return setBit(state, DYNAMITED_AWARE_BITMAP_SHIFT + actorNumber, 1);
    }

    static boolean isDynamitedAware(int state, int actorNumber) {
        if (!isDynamitedAlley(state)) {
            throw new IllegalArgumentException("the cell wasn't dynamited");
        }
        return getBit(state, DYNAMITED_AWARE_BITMAP_SHIFT + actorNumber) != 0;
    }

    static boolean isPresentActor(int state) {
        return getBit(state, PRESENT_ACTOR_SHIFT) != 0;
    }

    static boolean isLeavedActor(int state) {
        return getBit(state, LEAVED_ACTOR_SHIFT) != 0;
    }

    static boolean isLeavedActorMonster(int state) {
        if (!isLeavedActor(state)) {
            throw new IllegalArgumentException("no actor leaved");
        }
        return getBit(state, LEAVED_MONSTER_SHIFT) != 0;
    }

    /**
     * Present actor and trace share bits 11-13, so the same 3-bit field answers for either one.
     */
    static int getActorNumber(int state) {
        if (!isPresentActor(state) && !isLeavedActor(state))
            throw new IllegalArgumentException("no actor is present and no actor leaved");
        return getBits(state, ACTOR_NUMBER_SHIFT, ACTOR_NUMBER_MASK);
    }

    /**
     * Does not check the kind. It overwrites whatever actor number a trace held, and it sets the
     * presence flag.
     */
    static int setActorNumber(int state, int actorNumber) {
        return setBit(setBits(state, ACTOR_NUMBER_SHIFT, ACTOR_NUMBER_MASK, actorNumber), PRESENT_ACTOR_SHIFT, 1);
    }

    /**
     * Only the flag is cleared. The number bits remain, so a trace set afterwards reports the
     * actor that left.
     */
    static int clearPresentActor(int state) {
        return setBit(state, PRESENT_ACTOR_SHIFT, 0);
    }

    /**
     * Stores a 2-bit direction and sets the trace flag; the trace's type is set separately through
     * setLeavedActorType.
     */
    static int setLeavedActorDir(int state, int dirNumber) {
        return setBit(setBits(state, LEAVED_ACTOR_DIR_SHIFT, LEAVED_ACTOR_DIR_MASK, dirNumber), LEAVED_ACTOR_SHIFT, 1);
    }

    static int setLeavedActorType(int state, boolean isMonster) {
        return setBit(state, LEAVED_MONSTER_SHIFT, isMonster ? 1 : 0);
    }

    static int getLeavedActorDir(int state) {
        if (!isLeavedActor(state)) {
            throw new IllegalArgumentException("no actor leaved");
        }
        return (state >>> LEAVED_ACTOR_DIR_SHIFT) & LEAVED_ACTOR_DIR_MASK;
    }

    static int setMonsterBlind(int state, boolean isBlind) {
        return setBit(state, MONSTER_BLIND_SHIFT, isBlind ? 1 : 0);
    }

    static boolean isMonsterBlind(int state) {
        return getBit(state, MONSTER_BLIND_SHIFT) != 0;
    }

    static int setKidBlind(int state, boolean isBlind) {
        return setBit(state, KID_BLIND_SHIFT, isBlind ? 1 : 0);
    }

    static boolean isKidBlind(int state) {
        return getBit(state, KID_BLIND_SHIFT) != 0;
    }

    /**
     * Only isAlley is checked, so dynamited and gadgeted cells get the alley color unless an actor
     * stands on them.
     */
    static int getEncodedColorWithoutTraces(int state) {
        int result;
        if (!isAlley(state)) {
            result = CellColorEncoding.forWall();
        } else if (isPresentActor(state)) {
            result = CellColorEncoding.forActor(getActorNumber(state));
        } else {
            result = CellColorEncoding.forAlley();
        }
        return result;
    }

    /**
     * Priority is wall, then present actor, then trace, then plain alley. A trace takes its
     * actor's color unless the matching blind flag is set: a monster trace with monster-blind
     * gives code -4, and a kid trace with kid-blind gives -3.
     */
    static int getEncodedColorWithTraces(int state) {
        int result;
        if (!isAlley(state)) {
            result = CellColorEncoding.forWall();
        } else if (isPresentActor(state)) {
            result = CellColorEncoding.forActor(getActorNumber(state));
        } else if (isLeavedActor(state)) {
            if (isLeavedActorMonster(state)) {
                if (isMonsterBlind(state)) {
                    result = CellColorEncoding.forAlleyMonsterBlind();
                } else {
                    result = CellColorEncoding.forActor(getActorNumber(state));
                }
            } else if (isKidBlind(state)) {
                result = CellColorEncoding.forAlleyKidBlind();
            } else {
                result = CellColorEncoding.forActor(getActorNumber(state));
            }
        } else {
            result = CellColorEncoding.forAlley();
        }
        return result;
    }

    /**
     * A dynamited cell prints as "Alley dynamited" because isAlley is true for kind 10. A trace
     * prints its own actor number only when no actor is present, since the two share bits 11-13.
     */
    static String toString(int state) {
        final StringBuilder builder = new StringBuilder(128);
        builder.append(isAlley(state) ? "Alley" : "Wall");
        if (isDynamitedAlley(state)) {
            builder.append(" dynamited");
        }
        if (isGadgetedAlley(state)) {
            builder.append(" gadget#").append(getGadgetNumber(state));
        }
        if (isPresentActor(state)) {
            builder.append(" presentActor#").append(getActorNumber(state));
        }
        if (isLeavedActor(state)) {
            builder.append(" leavedActor(")
                    .append(isPresentActor(state) ? "" : "leavedActor#" + getActorNumber(state) + " ")
                    .append("monster=").append(isLeavedActorMonster(state)).append(" dir=").append(getLeavedActorDir(state))
                    .append(")");
        }
        if (isKidBlind(state)) {
            builder.append(" kidBlind");
        }
        if (isMonsterBlind(state)) {
            builder.append(" monsterBlind");
        }
        return builder.toString();
    }
}
