/*
 * Runs a question-and-answer session over the practice questions that the saved configuration
 * allows. The filtered list is built once, handed to the question selector in start, and the
 * selector then gives the index of each next question. A QuestionController shows the sentence
 * with an editable gap. A SolutionController shows the answer: after a reply when playing, or at
 * once when learning. Enter either checks the reply or, once the question is answered, moves on.
 */
package fr.mibevan.patrice.savolo.conjug;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ConjugPlayController implements ViewController {

    /**
     * Shows one sentence as begin text, an input field and end text under a title. Each time Enter
     * is pressed, it forwards the field's content to the consumer.
     */
    static class QuestionController {
        private final Label questionLabel = new Label();
        private final Text beginText = new Text();
        private final TextField textField = new TextField();
        private final Text endText = new Text();
        private final VBox content;

        QuestionController(Consumer<String> resultConsumer) {
            TextFlow textFlow = new TextFlow(beginText, textField, endText);
            content = new VBox(questionLabel, textFlow);
            textFlow.getStyleClass().addAll("text-flow");
            textField.setOnAction(event -> resultConsumer.accept(String.valueOf(textField.getText())));
        }

        Parent getContent() {
            return content;
        }

        /**
         * The field is pre-filled with the verb, so the user edits it into the conjugated form.
         * Its width is set in columns from the expected answer, e.g. 8 columns for an 8-letter
         * answer. Resetting the style and making the field editable undo the colouring and locking
         * that showStatus applied to the previous question.
         */
        void setQuestion(ConjugQuestion question) {
            // The person "invariable" selects a title format without the person, but both
            // arguments are still passed to MessageFormat.
            String format = question.getPerson().equals("invariable") ?
                    "play.question-label.verb-only.format" :
                    "play.question-label.verb-person.format";
            questionLabel.setText(MessageFormat.format(I18N.getString(format),
                    question.getRule(), question.getPerson()));
            beginText.setText(question.getBeginText());
            textField.requestFocus();
            textField.setEditable(true);
            textField.setText(question.getRule());
            textField.setStyle("-fx-text-fill: -fx-text-inner-color");
            textField.end();
            textField.setPrefColumnCount(question.getExpectedText().length());
            endText.setText(question.getEndText());
        }

        void showStatus(boolean ok) {
            textField.setEditable(false);
            textField.setStyle("-fx-text-fill: " + (ok ? "green" : "red"));
        }
    }

    /**
     * Shows the expected answer in green between the sentence's begin and end texts. It is hidden
     * on each new question and revealed by showStatus, which shows the sentence only after a wrong
     * reply.
     */
    static class SolutionController {
        protected final Label titleLabel = new Label();
        protected final Text beginText = new Text();
        protected final Text solutionText = new Text();
        protected final Text endText = new Text();
        protected final TextFlow textFlow = new TextFlow(beginText, solutionText, endText);
        protected final VBox content = new VBox(titleLabel, textFlow);

        SolutionController() {
            textFlow.getStyleClass().addAll("text-flow");
            solutionText.setFill(Color.GREEN);
        }

        Parent getContent() {
            return content;
        }

        void setQuestion(ConjugQuestion question) {
            beginText.setText(question.getBeginText());
            solutionText.setText(question.getExpectedText());
            endText.setText(question.getEndText());
            content.setVisible(false);
        }

        void showStatus(boolean ok) {
            if (ok) {
                titleLabel.setText(I18N.getString("play.solution-label.ok.text"));
                textFlow.setVisible(false);
            } else {
                titleLabel.setText(I18N.getString("play.solution-label.ko.text"));
                textFlow.setVisible(true);
            }
            content.setVisible(true);
        }
    }

    /**
     * Learning variant: the solution and the learn title are visible as soon as the question is
     * set. showStatus is inherited, so after a reply the title switches to the ok or ko text.
     */
    static class LearnSolutionController extends SolutionController {
        @Override
        void setQuestion(ConjugQuestion question) {
            titleLabel.setText(I18N.getString("play.solution-label.learn.text"));
            beginText.setText(question.getBeginText());
            solutionText.setText(question.getExpectedText());
            endText.setText(question.getEndText());
            textFlow.setVisible(true);
            content.setVisible(true);
        }
    }

    private static final Logger LOGGER = LogManager.getLogger(ConjugPlayController.class);
    private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.conjug.data.i18n");

    private final ConjugPractice practice;
    private final QuestionSelector questionSelector;

    private final List<ConjugQuestion> questions;
    private final BorderPane view = new BorderPane();
    private final QuestionController questionController = new QuestionController(this::onEnterPressed);
    private final SolutionController solutionController;

    /**
     * Starts with empty fields, so checkResponse always has a question to compare against.
     */
    private ConjugQuestion question = new ConjugQuestion("", "", "", "", "");

    ConjugPlayController(ConjugPractice practice, Environment environment, QuestionSelector questionSelector,
                         boolean forPlaying) {
        LOGGER.trace("entering ConjugPlayController");

        this.practice = practice;
        this.questionSelector = questionSelector;

        solutionController = forPlaying ? new SolutionController() : new LearnSolutionController();

        ConjugConfig config = ConjugConfig.deserialize(environment.loadConfig(), practice);
        questions = buildQuestions(config);

        view.getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.getStyleClass().addAll("practice-content");

        view.setCenter(new VBox(questionController.getContent(), solutionController.getContent()));

        Button continueButton = new Button(I18N.getString("play.continue-button.text"));
        // Continue is usable only once the selector stops awaiting a reply, so this button cannot
        // skip an unanswered question.
        continueButton.disableProperty().bind(questionSelector.awaitingResponseProperty());
        continueButton.setOnAction(event -> showNextQuestion());

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getStyleClass().add("button-bar");
        buttonBar.getButtons().add(continueButton);
        view.setBottom(buttonBar);

        LOGGER.trace("exiting ConjugPlayController");
    }

    @Override
    public Parent getView() {
        return view;
    }

    @Override
    public void start() {
        // Must run after the view is in a shown window, because showNextQuestion resizes that
        // window through view.getScene().
        questionSelector.init(questions);
        showNextQuestion();
    }

    private List<ConjugQuestion> buildQuestions(ConjugConfig config) {
        return practice.getQuestions().stream()
                .filter(q -> config.selectedVerb(q.getRule()) && config.selectedPerson(q.getPerson()))
                .toList();
    }

    private void showNextQuestion() {
        // The selector returns an index into questions, the list it was given in start.
        question = questions.get(questionSelector.nextQuestion());
        questionController.setQuestion(question);
        solutionController.setQuestion(question);
        view.getScene().getWindow().sizeToScene();
    }

    private void onEnterPressed(String response) {
        // Enter on a question that has already been answered acts like Continue.
        if (questionSelector.awaitingResponseProperty().get()) {
            checkResponse(response);
        } else {
            showNextQuestion();
        }
    }

    private void checkResponse(String response) {
        // Requires an exact, case-sensitive match with the expected text, so any extra space makes
        // the reply wrong.
        boolean ok = Objects.equals(response, question.getExpectedText());
        questionController.showStatus(ok);
        solutionController.showStatus(ok);
        // The selector's awaiting-response state then decides whether the next Enter checks a
        // reply or advances.
        questionSelector.answerReceived(ok);
    }

}
