/*
 * Runs the card in play mode (quiz) or learn mode. The constructor reads the saved config, builds
 * one question per selected part under the chosen rule, and wires card clicks to onClick. start()
 * gives the questions to the selector and shows the first one. In play mode, a click while a
 * response is awaited is graded and coloured and reported to the selector; afterwards the Continue
 * button or another click moves on. In learn mode, each click names and highlights the clicked
 * part.
 */
package fr.mibevan.patrice.savolo.geo;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class GeoPlayController implements ViewController
{
    private static final Logger LOGGER = LogManager.getLogger(GeoPlayController.class);
    private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.geo.data.i18n");

    private final GeoPractice practice;
    private final QuestionSelector questionSelector;
    private final List<GeoQuestion> questions;
    private final boolean forPlaying;

    private final BorderPane view = new BorderPane();

    private final Text questionText = new Text();
    private final Text responseText = new Text();

    private final GeoCardController cardController;

    /**
     * The initial question has an empty rule and a part with no points, so the field is non-null
     * until showNextQuestion picks a real question.
     */
    private GeoQuestion question =
        new GeoQuestion(new GeoResources.GeoRule("", "", ""), "",
                        new GeoResources.Part(new GeoResources.Physic(Collections.emptyList(), Collections.emptyList())));

    GeoPlayController(GeoPractice practice, Environment environment, QuestionSelector questionSelector, boolean forPlaying)
    {
        LOGGER.trace("entering GeoPlayController");
        this.practice = practice;
        this.questionSelector = questionSelector;
        this.forPlaying = forPlaying;
        GeoConfig config = GeoConfig.deserialize(environment.loadConfig(), practice);
        this.questions = buildQuestions(config);
        view.getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.getStyleClass().add("practice-content");

        // The card image is data/<cardName>.gif next to this class. requireNonNull fails at
        // construction if the image is not there.
        URL cardURL = getClass().getResource("data/" + practice.getCardName() + ".gif");
        Image cardImage = new Image(Objects.requireNonNull(cardURL).toExternalForm());
        cardController = new GeoCardController(cardImage, practice.getParts(), config.getPartNames(), this::onClick);
        questionText.getStyleClass().add("question-text");
        questionText.setWrappingWidth(500);
        responseText.getStyleClass().add("response-text");
        responseText.setWrappingWidth(500);

        VBox textBox = new VBox(questionText, responseText);

        VBox cardBox = new VBox(textBox, cardController.getContent());
        VBox.setVgrow(textBox, Priority.ALWAYS);
        cardBox.getStyleClass().addAll("vbox");
        view.setCenter(cardBox);
        if (forPlaying) {
            Button continueButton = new Button(I18N.getString("play.continue-button.text"));
            // Continue is disabled while the selector awaits a response, so it can only be used
            // after an answer.
            continueButton.disableProperty().bind(questionSelector.awaitingResponseProperty());
            continueButton.setOnAction(event -> showNextQuestion());
            ButtonBar buttonBar = new ButtonBar();
            buttonBar.getStyleClass().add("button-bar");
            buttonBar.getButtons().add(continueButton);
            view.setBottom(buttonBar);
        }
        LOGGER.trace("exiting GeoPlayController");
    }

    @Override
    public Parent getView()
    {
        return view;
    }

    @Override
    public void start()
    {
        questionSelector.init(questions);
        showNextQuestion();
    }

    private List<GeoQuestion> buildQuestions(GeoConfig config)
    {
        // The index comes from GeoConfig.deserialize, which keeps it below the rule count.
        GeoResources.GeoRule rule = practice.getRules().get(config.getRuleIndex());
        return practice
            .getParts()
            .stream()
            .filter(p->config.selectedPart(p.toString()))
            .map(p -> new GeoQuestion(rule, p.formatText(rule.responseFormat()), p))
            .toList();
    }

    private void showNextQuestion()
    {
        // nextQuestion returns an index into the list given to init in start().
        question = questions.get(questionSelector.nextQuestion());
        if (forPlaying) {
            questionText.setText(question.getPart().formatText(question.getGeoRule().questionFormat()));
        } else {
            questionText.setText(I18N.getString("play.title-label.learn.text"));
        }
        responseText.setText("");
        cardController.displayQuestion();
        // sizeToScene needs the view to already be in a scene inside a window, so start() must
        // only be called after the view is shown.
        view.getScene().getWindow().sizeToScene();
    }


    private void onClick(GeoResources.Part response)
    {
        // A click when no response is awaited works like Continue and moves to the next question.
        if (questionSelector.awaitingResponseProperty().get() ) {
            checkResponse(response);
        } else {
            showNextQuestion();
        }
    }

    private void checkResponse(GeoResources.Part response)
    {
        if (forPlaying) {
            // The answer is correct only if the clicked part is the same object as the question's
            // part.
            boolean ok = (question.getPart() == response);
            responseText.setText(response.formatText(question.getGeoRule().responseFormat()));
            responseText.setFill(ok ? Color.GREEN : Color.RED);
            cardController.displayResponse(question.getPart(), response);
            questionSelector.answerReceived(ok);
            view.getScene().getWindow().sizeToScene();
        } else {
            responseText.setText(response.formatText(question.getGeoRule().responseFormat()));
            // Learn mode clears the previous highlight and draws the clicked part in green,
            // because the expected part and the clicked part are the same. The selector is then
            // told the answer was right and is asked for its next index, which is not used.
            cardController.displayQuestion();
            cardController.displayResponse(response, response);
            questionSelector.answerReceived(true);
            view.getScene().getWindow().sizeToScene();
            questionSelector.nextQuestion();
        }
    }

}
