package fr.mibevan.patrice.lab.config;

import java.util.List;

/**
 * Actor type configuration.
 */
public enum ActorType {

    /**
     * The constant names are persisted by ActorConfig.save and read back with valueOf. Renaming
     * one makes stored values fall back to each actor's default type.
     */
    KID("fa-child", "ActorType.KID"),
    MONSTER("fa-bug", "ActorType.MONSTER");

    /**
     * The enum values list (for convenient use).
     */
    public static final List<ActorType> ACTOR_TYPES = List.of(values());

    /** Related actor icon code (FontAwesome). */
    private final String iconCode;
    /** Key to retrieve label for this actor type. */
    private final String i18nKey;

    /**
     * Cstr.
     *
     * @param iconCode related icon code
     * @param i18nKey  key for the related label
     */
    ActorType(String iconCode, String i18nKey) {
        this.iconCode = iconCode;
        this.i18nKey = i18nKey;
    }

    public String getIconCode() {
        return iconCode;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
