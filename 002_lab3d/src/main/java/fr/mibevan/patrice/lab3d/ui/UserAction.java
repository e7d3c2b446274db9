package fr.mibevan.patrice.lab3d.ui;

/**
 * The possibles actions for the user.
 */
enum UserAction
{
    FORWARD(true),
    BACKWARD(true),
    LEFT(false),
    RIGHT(false);

    /**
     * True for FORWARD and BACKWARD only; LEFT and RIGHT are not translations.
     */
    private final boolean isTranslate;

    UserAction(boolean isTranslate) {
        this.isTranslate = isTranslate;
    }

    boolean isTranslate() {
        return isTranslate;
    }

} // enum UserAction
