/*
 * Lists every gadget kind with its image file, i18n key and property set, and uses each constant's
 * ordinal as the number stored in a cell's gadget field. Each boxable gadget is directly followed
 * by its boxed form, so getUnboxedGadget and getBoxedGadget step one ordinal down or up. Inserting
 * or reordering constants breaks that pairing and changes the meaning of numbers already in cells.
 * getGadget maps a stored number back to a constant, and INTERESTING_GADGETS keeps only the
 * unboxed ones.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.config.ActorType;

import java.util.EnumSet;
import java.util.List;

/**
 * A gadget that can be found in a cell of the labyrinth.
 * <p/>
 * Gadgets can be boxed or unboxable but other usages remain the same.
 * <p/>
 * The ordinal is set to the index.
 * <ul>
 * <li>Detonator = 0</li>
 * <li>Detonator boxed = 1</li>
 * <li>Dynamite = 2</li>
 * <li>Dynamite box = 3</li>
 * <li>Etc...</li>
 * <li>DEAD_MONSTER = 11</li>
 * </ul>
 * <p/>
 * This order is required: a boxed gadget directly follows its unboxed one.
 */
public enum Gadget {
    /**
     * UNBOXED marks the free form that has a boxed partner right after it, KID_USE and MONSTER_USE
     * tell which side the gadget matters to, and MOVABLE lets GadgetMover push it along kid
     * traces.
     */
    DETONATOR(Consts.DETONATOR_IMAGE_NAME,
            "Gadget.DETONATOR",
            EnumSet.of(Props.UNBOXED, Props.KID_USE)),
    DETONATOR_BOXED(Consts.BOX_IMAGE_NAME,
            "Gadget.DETONATOR_BOXED",
            EnumSet.of(Props.UNBOXABLE)),
    DYNAMITE(Consts.DYNAMITE_IMAGE_NAME,
            "Gadget.DYNAMITE",
            EnumSet.of(Props.UNBOXED, Props.KID_USE)),
    DYNAMITE_BOXED(Consts.BOX_IMAGE_NAME,
            "Gadget.DYNAMITE_BOXED",
            EnumSet.of(Props.UNBOXABLE)),
    POISON(Consts.POISON_IMAGE_NAME,
            "Gadget.POISON",
            EnumSet.of(Props.UNBOXED, Props.KID_USE)),
    POISON_BOXED(Consts.BOX_IMAGE_NAME,
            "Gadget.POISON_BOXED",
            EnumSet.of(Props.UNBOXABLE)),
    RABBIT(Consts.RABBIT_IMAGE_NAME,
            "Gadget.RABBIT",
            EnumSet.of(Props.UNBOXED, Props.MONSTER_USE, Props.MOVABLE)),
    RABBIT_BOXED(Consts.BOX_IMAGE_NAME,
            "Gadget.RABBIT_BOXED",
            EnumSet.of(Props.UNBOXABLE)),
    PIG(Consts.PIG_IMAGE_NAME,
            "Gadget.PIG",
            EnumSet.of(Props.UNBOXED, Props.MONSTER_USE, Props.MOVABLE)),
    PIG_BOXED(Consts.BOX_IMAGE_NAME,
            "Gadget.PIG_BOXED",
            EnumSet.of(Props.UNBOXABLE)),
    /**
     * Gadgets from here on carry no properties: no boxed partner, never moved, not listed as
     * interesting.
     */
    SCRAPS(Consts.SCRAPS_IMAGE_NAME,
            "Gadget.SCRAPS",
            EnumSet.noneOf(Props.class)),
    DEAD_MONSTER(Consts.DEAD_MONSTER_IMAGE_NAME,
            "Gadget.DEAD_MONSTER",
            EnumSet.noneOf(Props.class)),
    DEAD_KID(Consts.DEAD_KID_IMAGE_NAME,
            "Gadget.DEAD_KID",
            EnumSet.noneOf(Props.class)),
    DOOR(Consts.EXIT_IMAGE_NAME,
            "Gadget.DOOR",
            EnumSet.noneOf(Props.class)),
    ;

    private enum Props {UNBOXABLE, UNBOXED, KID_USE, MONSTER_USE, MOVABLE}

    private static class Consts {
        private Consts() {
        }

        // Image names
        private static final String BOX_IMAGE_NAME = "box.png"; // NON-NLS
        private static final String DETONATOR_IMAGE_NAME = "detonator.png"; // NON-NLS
        private static final String DYNAMITE_IMAGE_NAME = "dynamite.png"; // NON-NLS
        private static final String POISON_IMAGE_NAME = "poison.png"; // NON-NLS
        private static final String RABBIT_IMAGE_NAME = "rabbit.png"; // NON-NLS
        private static final String PIG_IMAGE_NAME = "pig.png"; // NON-NLS
        private static final String SCRAPS_IMAGE_NAME = "scraps.png"; // NON-NLS
        private static final String DEAD_MONSTER_IMAGE_NAME = "deadmonster.png"; // NON-NLS
        private static final String DEAD_KID_IMAGE_NAME = "deadkid.png"; // NON-NLS
        private static final String EXIT_IMAGE_NAME = "exit.png"; // NON-NLS
    }

    /**
     * An immutable copy of values(), so a list index equals the ordinal; get throws
     * IndexOutOfBoundsException for numbers outside 0..13.
     */
    private static final List<Gadget> GADGETS = List.of(values());
    /**
     * Holds DETONATOR, DYNAMITE, POISON, RABBIT and PIG, in that order, as an unmodifiable list
     * built once at class initialisation.
     */
    public static final Iterable<Gadget> INTERESTING_GADGETS = GADGETS.stream().filter(Gadget::isUnboxed).toList();

    public static Gadget getGadget(int index) {
        return GADGETS.get(index);
    }

    /**
     * Gives the corpse gadget left behind when an actor of that type dies.
     */
    static Gadget getDeathGadget(ActorType actorType) {
        return switch (actorType) {
            case KID -> DEAD_KID;
            case MONSTER -> DEAD_MONSTER;
        };
    }

    private final String imageName;
    private final String i18nKey;
    private final EnumSet<Props> props;

    Gadget(String imageName, String i18nKey, EnumSet<Props> flags) {
        this.imageName = imageName;
        this.i18nKey = i18nKey;
        props = flags;
    }

    boolean isUnboxed() {
        return props.contains(Props.UNBOXED);
    }

    boolean isUnboxable() {
        return props.contains(Props.UNBOXABLE);
    }

    boolean isInterestingKid() {
        return props.contains(Props.KID_USE);
    }

    boolean isInterestingMonster() {
        return props.contains(Props.MONSTER_USE);
    }

    boolean isMovable() {
        return props.contains(Props.MOVABLE);
    }

    /**
     * Steps back one ordinal for a boxed form, e.g. POISON_BOXED (5) gives POISON (4); every other
     * gadget returns itself.
     */
    Gadget getUnboxedGadget() {
        return isUnboxable() ? GADGETS.get(ordinal() - 1) : this;
    }

    /**
     * Steps forward one ordinal for an unboxed form, e.g. RABBIT (6) gives RABBIT_BOXED (7);
     * SCRAPS and later gadgets return themselves.
     */
    Gadget getBoxedGadget() {
        return isUnboxed() ? GADGETS.get(ordinal() + 1) : this;
    }

    /**
     * This is the value written into a cell by Cell.setGadgetNumber, which keeps 8 bits.
     */
    int getIndex() {
        return ordinal();
    }

    public String getImageName() {
        return imageName;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
