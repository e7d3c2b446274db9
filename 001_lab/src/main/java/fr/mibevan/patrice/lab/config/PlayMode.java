package fr.mibevan.patrice.lab.config;

/**
 * The type of progression of the play, with its icon code.
 */
public enum PlayMode
{
    /**
     * Constant names form the text parsed and written by PlayCommand.
     */
    NO_PLAY("fa-ban"),
    AUTO_PLAY("fa-forward"),
    MANUAL_PLAY("fa-keyboard-o");

    private final String iconCode;

    PlayMode(final String iconCode)
    {
        this.iconCode = iconCode;
    }

    public String getIconCode()
    {
        return iconCode;
    }
}
