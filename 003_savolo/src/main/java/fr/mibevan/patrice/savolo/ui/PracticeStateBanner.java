/*
 * Shows a one-row banner with the progress of a practice session, driven entirely by a
 * PracticeState. Labels are bound to the state's count, response, time, grade and mean properties.
 * The last three are visible only while no answer is awaited. A listener toggles the ok/ko
 * pseudo-classes so CSS can colour the banner after each answer.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.PracticeState;

import java.text.MessageFormat;

import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * HBox whose labels are bound once in the constructor and never rebuilt.
 */
class PracticeStateBanner extends HBox {

    /**
     * Pseudo-classes for CSS selectors such as :ok and :ko on the banner root.
     */
    private static final PseudoClass OK_PSEUDO_CLASS = PseudoClass.getPseudoClass("ok");
    private static final PseudoClass KO_PSEUDO_CLASS = PseudoClass.getPseudoClass("ko");

    PracticeStateBanner(PracticeState state) {
        // When awaiting becomes false or null, the pseudo-class is chosen from okResponse at that
        // moment, so the state must update okResponse before it drops the awaiting flag. Both
        // pseudo-classes are cleared when awaiting becomes true again. The banner starts with
        // neither, since the listener only reacts to changes.
        state.awaitingResponseProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null || !newValue) {
                pseudoClassStateChanged(state.okResponseProperty().get() ? OK_PSEUDO_CLASS : KO_PSEUDO_CLASS, true);
            } else {
                pseudoClassStateChanged(OK_PSEUDO_CLASS, false);
                pseudoClassStateChanged(KO_PSEUDO_CLASS, false);
            }
        });

        Label countLabel = new Label();
        // A fixed width of 140 keeps the other labels from shifting as the count gains digits.
        countLabel.setMinWidth(140);
        countLabel.setPrefWidth(140);
        countLabel.setMaxWidth(140);
        countLabel.textProperty().bind(Bindings.createStringBinding(//
                () -> MessageFormat.format(Resources.I18N.getString("banner.count-label.format"), state.questionCountProperty().get())//
                , state.questionCountProperty()//
        ));

        Label responseLabel = new Label();
        HBox.setHgrow(responseLabel, Priority.ALWAYS);
        // The time is rounded to a whole number before formatting; for example, 2.6 is shown as 3.
        // The text is recomputed when either okResponse or the time changes.
        responseLabel.textProperty().bind(Bindings.createStringBinding(//
                () -> MessageFormat.format(Resources.I18N.getString(state.okResponseProperty().get() ? "banner.ok-response-label.format" : "banner.ko-response-label.format")//
                        , Math.round(state.responseTimeProperty().get()))//
                , state.okResponseProperty(), state.responseTimeProperty()//
        ));
        // Hidden while a response is awaited, like the grade and mean labels below.
        responseLabel.visibleProperty().bind(state.awaitingResponseProperty().not());

        Label gradeLabel = new Label();
        HBox.setHgrow(gradeLabel, Priority.ALWAYS);
        gradeLabel.textProperty().bind(Bindings.createStringBinding(//
                () -> MessageFormat.format(Resources.I18N.getString("banner.grade-label.format"), Math.round(state.gradeProperty().get()))//
                , state.gradeProperty()//
        ));
        gradeLabel.visibleProperty().bind(state.awaitingResponseProperty().not());

        Label meanLabel = new Label();
        HBox.setHgrow(meanLabel, Priority.ALWAYS);
        meanLabel.textProperty().bind(Bindings.createStringBinding(//
                () -> MessageFormat.format(Resources.I18N.getString("banner.mean-label.format"), Math.round(state.meanProperty().get()))//
                , state.meanProperty()//
        ));
        meanLabel.visibleProperty().bind(state.awaitingResponseProperty().not());

        // Order of the children sets the left-to-right order of the labels.
        getChildren().setAll(countLabel, responseLabel, gradeLabel, meanLabel);

        getStyleClass().addAll("banner-root");
    }

}
