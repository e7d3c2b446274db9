package fr.mibevan.patrice.lab.game;

/** To factor actions that a {@link AbstractMover mover} can play. */
@SuppressWarnings({"ImmutableEnumChecker", "FieldMayBeFinal"})
enum MoverAction {
    /**
     * The actor does not move.
     */
    STAYING(false, false, null, "MoverAction.STAYING.format"),
    /**
     * The actor moves from one place to another place.
     */
    MOVING(false, false, null, "MoverAction.MOVING.format"),
    /**
     * The actor moves and kills another actor (kid or monster).
     */
    EATING(true, false, "eaten.wav", "MoverAction.EATING.format"),
    /**
     * The actor moves and poisons another actor (kid or monster).
     */
    POISONING(true, false, "poison.wav", "MoverAction.POISONING.format"),
    /**
     * The actor is eaten by another actor.
     */
    EATEN(false, true, "eaten.wav", "MoverAction.EATEN.format"),
    /**
     * The actor is poisoned.
     */
    POISONED(false, true, "poison.wav", "MoverAction.POISONED.format"),
    /**
     * The actor has exploded itself with some dynamite.
     */
    EXPLODED(true, true, "dynamite.wav", "MoverAction.EXPLODED.format"),
    /**
     * The actor stays on its place and dynamites a wall.
     */
    DYNAMITING(false, false, "dynamite.wav", "MoverAction.DYNAMITING.format"),
    /**
     * The actor stays because of an impassable wall.
     */
    HITTING_WALL(false, false, "wall.wav", "MoverAction.HITTING_WALL.format"),
    /**
     * The actor stays because of a kid actor (and exchanges gadgets).
     */
    HITTING_KID(false, false, "collision.wav", "MoverAction.HITTING_KID.format");

    // isKilling means the mover kills another actor, and isDying means the mover dies; EXPLODED is
    // both. A null sound means nothing is played.
    private final boolean isKilling;
    private final boolean isDying;
    private final String sound;
    private final String i18nKey;

    MoverAction(boolean isKilling, boolean isDying, String sound, String i18nKey) {
        this.isKilling = isKilling;
        this.isDying = isDying;
        this.sound = sound;
        this.i18nKey = i18nKey;
    }

    boolean isKilling() {
        return isKilling;
    }

    boolean isDying() {
        return isDying;
    }

    String getSound() {
        return sound;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
