package fr.mibevan.patrice.lab.game;

import javafx.scene.paint.Color;

/**
 * Interface to a consumer of colored messages.
 */
@FunctionalInterface
public interface ColoredMessageConsumer {
    /**
     * messageKey is a translation key, not text; parameters go with it.
     */
    void addI18NMessage(Color color, String messageKey, Object... parameters);
}
