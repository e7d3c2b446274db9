/*
 * Shows a window-modal dialog in which the user answers the questions of one practice in an order
 * chosen by a smart selector. One PracticeState is shared by the selector, the banner on top and
 * the animation pane on the left. The ThemaPractice, environment and selector are handed to the
 * practice, which supplies the central view. That view is started as the dialog window shows and
 * stopped as it hides. The dialog cannot be closed while the selector awaits a response.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.biz.PracticeState;
import fr.mibevan.patrice.savolo.biz.SmartEnvironment;
import fr.mibevan.patrice.savolo.biz.SmartQuestionSelector;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.text.MessageFormat;
import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is in charge of building the window that allows the user to try to
 * memorize the items of a practice by answering to the questions of the
 * practices in a smart order.
 *
 */
class PlayController {

    private static final Logger LOGGER = LogManager.getLogger(PlayController.class);

    /**
     * Blocks until the dialog closes. Each call builds a new controller and state, so a session
     * begins from a new PracticeState.
     */
    static void showAndWait(Window owner, Context context, Practice practice) {
        LOGGER.trace("entering showAndWait");

        PlayController controller = new PlayController(owner, context, practice);
        controller.getView().showAndWait();

        LOGGER.trace("exiting showAndWait");
    }

    /**
     * Void result: the dialog carries only a CLOSE button and returns nothing.
     */
    private final Dialog<Void> view = new Dialog<>();

    private PlayController(Window owner, Context context, Practice practice) {
        LOGGER.trace("entering {}", PlayController.class.getSimpleName());

        // --- Set general properties
        view.initOwner(owner);
        // Blocks input to the owner window only while the dialog is open.
        view.initModality(Modality.WINDOW_MODAL);
        // requireNonNull makes a missing stylesheet, resolved relative to this class's package,
        // fail at once with a NullPointerException.
        view.getDialogPane().getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        // The practice's toString is inserted into the i18n title pattern.
        view.setTitle(MessageFormat.format(Resources.I18N.getString("play.title.format"), practice.toString()));
        view.setHeaderText(null);

        // --- Build state, environment and selector objects
        PracticeState state = new PracticeState(practice);
        // The same state instance goes to the selector, the banner and the animation pane so that
        // they all show one session.
        ThemaPractice themaPractice = ThemaPractice.create(practice, context.getStores());
        SmartEnvironment environment = new SmartEnvironment(context, themaPractice);
        QuestionSelector questionSelector = new SmartQuestionSelector(context, themaPractice, state, getClass());

        // --- Build the visual components and initialize the dialog
        BorderPane contentPane = new BorderPane();
        contentPane.getStyleClass().addAll("practice-content");
        view.getDialogPane().setContent(contentPane);
        contentPane.setTop(new PracticeStateBanner(state));
        contentPane.setLeft(new AnimationPane(state, true));
        // The practice builds its own play view, working through the environment and the selector.
        ViewController ppc = practice.createPlayController(environment, questionSelector);
        contentPane.setCenter(ppc.getView());
        view.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        Button closeButton = (Button) view.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Keeps Close disabled while an answer is awaited, mirroring the close-request filter
        // below.
        closeButton.disableProperty().bind(questionSelector.awaitingResponseProperty());
        // onShowing and onHiding pair start and stop, so stop runs however the window is closed.
        view.getDialogPane().getScene().getWindow().setOnShowing(event -> {
            LOGGER.trace("calling start on the practice pane");
            ppc.start();
        });
        view.getDialogPane().getScene().getWindow().setOnHiding(event -> {
            LOGGER.trace("calling stop on the practice pane");
            ppc.stop();
        });
        // Consuming the event blocks closing through the window's own close control while awaiting
        // a response.
        view.getDialogPane().getScene().getWindow().setOnCloseRequest(event -> {
            if (questionSelector.awaitingResponseProperty().get()) {
                event.consume();
            }
        });

        LOGGER.trace("exiting {}", PlayController.class.getSimpleName());
    }


    private Dialog<Void> getView() {
        return view;
    }

}
