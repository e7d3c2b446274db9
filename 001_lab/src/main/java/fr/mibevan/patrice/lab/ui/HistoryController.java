package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.game.ColoredMessageConsumer;

import java.text.MessageFormat;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Controller for the message history panel view :
 * - a "PAUSE" label that may be visible (if game is in pause)
 * - colour swatches to handle colour codes or simple messages.
 */
class HistoryController implements ColoredMessageConsumer {

    private final HBox view = new HBox();

    private final Label pauseLabel;

    HistoryController() {
        view.getStyleClass().addAll("hbox", "history");

        pauseLabel = new Label(Resources.I18N.getString("game.state.PAUSE.text"));
        pauseLabel.getStyleClass().add("pause");
    }

    Parent getView() {
        return view;
    }

    /**
     * Clear all swatches.
     */
    void clear() {
        // This also removes the PAUSE label if it is showing.
        view.getChildren().clear();
    }

    /**
     * Show or hide the PAUSE label.
     */
    void showPause(boolean show) {
        if (show) {
            // The same node cannot be in the children list twice, so this must only be called
            // while the label is hidden.
            view.getChildren().addFirst(pauseLabel);
        } else {
            view.getChildren().remove(pauseLabel);
        }
    }

    /**
     * Creates a colour swatch with a new {@link Label} and the given background colour.
     *
     * @param bgColor           a general color to give the new swatch background. Null accepted (a lightgrey is used).
     * @param formatResourceId  the resource ID which holds the text pattern
     * @param params            vararg parameters to give to text formatting
     */
    @Override
    public void addI18NMessage(Color bgColor, String formatResourceId, Object... params) {
        // Build text
        String message = MessageFormat.format(Resources.I18N.getString(formatResourceId), params);

        // Build a label to show in a colour swatch
        Label label = new Label(message);
        // Each new message is inserted at index 0, ahead of older messages and of the PAUSE label.
        // A null color falls back to light grey.
        label.setBackground(new Background(new BackgroundFill(bgColor == null ? Color.LIGHTGREY : bgColor, null, null)));

        // Insert at the beginning
        view.getChildren().addFirst(label);
    }
}
