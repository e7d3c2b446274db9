/*
 * Tracks which movement keys are held on the 3D node and reports, separately for translation and
 * rotation, the action of the most recently pressed key that is still down. A key press stores the
 * current nanoTime in one of two maps, chosen by UserAction.isTranslate, and a release removes it.
 * Callers poll the two getters, so a held key keeps acting until it is released. Clicking the node
 * gives it focus so that key events reach it.
 */
package fr.mibevan.patrice.lab3d.ui;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class KeyboardManager {

    private static final Logger LOGGER = LogManager.getLogger(KeyboardManager.class);

    /**
     * Two keys per action, letters and arrows; any key missing here gets null and is ignored by
     * both handlers.
     */
    private static final Map<KeyCode, UserAction> KEY_ACTION_MAP = Map.of(
            KeyCode.Z, UserAction.FORWARD,
            KeyCode.UP, UserAction.FORWARD,
            KeyCode.S, UserAction.BACKWARD,
            KeyCode.DOWN, UserAction.BACKWARD,
            KeyCode.Q, UserAction.LEFT,
            KeyCode.LEFT, UserAction.LEFT,
            KeyCode.D, UserAction.RIGHT,
            KeyCode.RIGHT, UserAction.RIGHT
    );

    /**
     * The value is the time the key was first pressed. Separate maps let one translation and one
     * rotation be active together.
     */
    private final Map<KeyCode, Long> pressedTranslateKeyMap = new EnumMap<>(KeyCode.class);
    private final Map<KeyCode, Long> pressedRotateKeyMap = new EnumMap<>(KeyCode.class);


    KeyboardManager(Node root3d) {
        root3d.setOnKeyPressed(this::handleKeyPressed);
        root3d.setOnKeyReleased(this::handleKeyReleased);
        root3d.setOnMouseClicked(e -> root3d.requestFocus());

    }

    private void handleKeyPressed(KeyEvent keyEvent) {
        var action = KEY_ACTION_MAP.get(keyEvent.getCode());
        if (action != null) {
            // Consumed so that a mapped key does not travel on to parent handlers.
            keyEvent.consume();
            var map = action.isTranslate() ? pressedTranslateKeyMap : pressedRotateKeyMap;
            // putIfAbsent keeps the first press time when auto-repeat sends more pressed events.
            // With UP pressed at t1 and DOWN at t2, repeated UP events leave t1 in place, so DOWN
            // stays the newest.
            if (map.putIfAbsent(keyEvent.getCode(), System.nanoTime()) == null) {
                LOGGER.trace("{} is pressed", keyEvent.getCode());
            }
        }
    }

    private void handleKeyReleased(KeyEvent keyEvent) {
        var action = KEY_ACTION_MAP.get(keyEvent.getCode());
        if (action != null) {
            keyEvent.consume();
            var map = action.isTranslate() ? pressedTranslateKeyMap : pressedRotateKeyMap;
            if (map.remove(keyEvent.getCode()) != null) {
                LOGGER.trace("{} is released", keyEvent.getCode());
            }
        }
    }

    /**
     * Latest press wins and the result is empty when nothing is held: hold Z, then S, and the
     * result is BACKWARD; release S and it is FORWARD again.
     */
    Optional<UserAction> getTranslateAction() {
        return pressedTranslateKeyMap.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> KEY_ACTION_MAP.get(e.getKey()));
    }

    /**
     * Same rule as for translation, applied to the rotation keys only.
     */
    Optional<UserAction> getRotateAction() {
        return pressedRotateKeyMap.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> KEY_ACTION_MAP.get(e.getKey()));
    }
}
