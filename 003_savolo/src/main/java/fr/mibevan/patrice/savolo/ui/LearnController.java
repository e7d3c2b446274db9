/*
 * Shows a window-modal learning dialog for one practice: an AnimationPane on the left, watching a
 * new PracticeState, and the practice's learn view in the centre. The constructor builds a
 * LinearQuestionSelector over that same state, hands it with a SmartEnvironment to the practice's
 * createLearnController, and ties the view's start and stop to the dialog window showing and
 * hiding. showAndWait blocks until the dialog closes.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.biz.LinearQuestionSelector;
import fr.mibevan.patrice.savolo.biz.PracticeState;
import fr.mibevan.patrice.savolo.biz.SmartEnvironment;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;

import java.text.MessageFormat;
import java.util.Objects;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The learn controller.
 */
class LearnController {

    private static final Logger LOGGER = LogManager.getLogger(LearnController.class);
    private final Dialog<Void> view;

    /**
     * Show the learning dialog and wait until it is closed.
     *
     * @param owner    the parent window
     * @param context  the Context
     * @param practice the practice
     */
    static void showAndWait(Window owner, Context context, Practice practice) {
        LOGGER.trace("entering showAndWait");
        LearnController controller = new LearnController(owner, context, practice);
        controller.getView().showAndWait();
        LOGGER.trace("exiting showAndWait");
    }

    /**
     * Constructor.
     *
     * @param owner    the parent window
     * @param context  the Context
     * @param practice the practice
     */
    private LearnController(Window owner, Context context, Practice practice) {
        LOGGER.trace("entering LearnController");
        view = new Dialog<>();

        view.initOwner(owner);
        view.initModality(Modality.WINDOW_MODAL);
        view.getDialogPane().getStylesheets().add(
                Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.setTitle(MessageFormat.format(Resources.I18N.getString("learn.title.format"), practice.toString()));
        view.setHeaderText(null);

        // The same PracticeState goes to the selector and to the AnimationPane, linking the
        // practice's progress to the animation.
        var state = new PracticeState(practice);
        var themaPractice = ThemaPractice.create(practice, context.getStores());
        var environment = new SmartEnvironment(context, themaPractice);
        QuestionSelector questionSelector = new LinearQuestionSelector(context, state);

        var contentPane = new BorderPane();
        contentPane.getStyleClass().addAll("practice-content");
        view.getDialogPane().setContent(contentPane);

        // false builds the pane without the mean and grade planes, leaving the scrolling
        // background and the falling plane.
        contentPane.setLeft(new AnimationPane(state, false));

        var ppc = practice.createLearnController(environment, questionSelector);
        contentPane.setCenter(ppc.getView());

        // Only a CLOSE button is offered, since the learning dialog returns no result.
        view.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        // The dialog's window exists once the pane is set up, so handlers can be attached before
        // showing; start runs as the window begins to show and stop as it begins to hide, matching
        // the learn view's lifetime to the dialog's.
        view.getDialogPane().getScene().getWindow().setOnShowing(
                event -> {
                    LOGGER.trace("calling start on the practice pane");
                    ppc.start();
                });
        view.getDialogPane().getScene().getWindow().setOnHiding(
                event -> {
                    LOGGER.trace("calling stop on the practice pane");
                    ppc.stop();
                });
        LOGGER.trace("exiting LearnController");
    }

    private Dialog<Void> getView() {
        return view;
    }
}
