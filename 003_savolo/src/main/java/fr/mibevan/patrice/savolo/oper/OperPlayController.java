/*
 * Runs a session of operation questions for one practice, either as a test or in learn mode where
 * the answer is shown up front. At construction it turns the saved tables into a fixed question
 * list. The external selector receives this list in start and then picks each question by its
 * index. Enter in the answer field checks the reply while the selector is awaiting one, and
 * otherwise moves on. The continue button does the same move but is disabled while a reply is
 * awaited. The question part and the solution part are refreshed together on each step.
 */
package fr.mibevan.patrice.savolo.oper;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.converter.IntegerStringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Controller to play operation tests. */
class OperPlayController implements ViewController {
	private static final Logger LOGGER = LogManager.getLogger(OperPlayController.class);
	private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.oper.data.i18n");

	private final OperPractice practice;
	private final QuestionSelector questionSelector;
	private final List<OperQuestion> questions;

	/** Main panel. */
	private final BorderPane view = new BorderPane();
	/**
	 * Enter in the answer field reports the typed number to onEnterPressed.
	 */
	private final QuestionController questionController = new QuestionController(this::onEnterPressed);
	private final SolutionController solutionController;
	/**
	 * Starts with an empty question so that the field is never null before the first
	 * showNextQuestion.
	 */
	private OperQuestion question = new OperQuestion(0, "", "", "");

	OperPlayController(OperPractice practice, Environment environment, QuestionSelector questionSelector, boolean forPlaying) {
		LOGGER.trace("entering OperPlayController");

		this.practice = practice;
		this.questionSelector = questionSelector;
		// Play mode hides the solution until an answer comes in, while learn mode shows it with
		// each question.
		solutionController = forPlaying ? new SolutionController() : new LearnSolutionController();
		OperConfig config = OperConfig.deserialize(environment.loadConfig(), practice);
		questions = buildQuestions(config);

		view.getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
		view.getStyleClass().addAll("practice-content");

		VBox center = new VBox(questionController.getContent(), solutionController.getContent());
		view.setCenter(center);

		Button continueButton = new Button(I18N.getString("play.continue-button.text"));
		// The selector's awaiting flag drives the button, so it only turns on after an answer has
		// been checked.
		continueButton.disableProperty().bind(questionSelector.awaitingResponseProperty());
		continueButton.setOnAction(event -> showNextQuestion());

		ButtonBar buttonBar = new ButtonBar();
		buttonBar.getStyleClass().add("button-bar");
		buttonBar.getButtons().add(continueButton);
		view.setBottom(buttonBar);

		LOGGER.trace("exiting OperPlayController");
	}

	@Override
	public Parent getView() {
		return view;
	}

	@Override
	public void start() {
		// init must come before the first nextQuestion, because the returned index points into
		// this list.
		questionSelector.init(questions);
		showNextQuestion();
	}

	/**
	 * Each selected table becomes op2, and every op1 from 1 to 10 is paired with it. For example,
	 * tables {2, 3} give 20 questions, first those for table 2 with op1 from 1 to 10, then those
	 * for table 3.
	 */
	private List<OperQuestion> buildQuestions(OperConfig config) {
		return practice.tableStream().filter(config::selectedTable)
				.mapToObj(op2 ->
						practice.tableStream()
								.mapToObj(op1 -> practice.getQuestionBuilder().buildQuestion(op1, op2))
				).flatMap(Function.identity()).toList();
	}

	private void showNextQuestion() {
		question = questions.get(questionSelector.nextQuestion());
		questionController.showQuestion(question);
		solutionController.showQuestion(question);
		// Needs the view to be shown in a window already, because getScene and getWindow are used
		// directly.
		view.getScene().getWindow().sizeToScene();
	}

	/**
	 * The same Enter key checks the answer the first time and moves to the next question the
	 * second time.
	 */
	private void onEnterPressed(String response) {
		if (questionSelector.awaitingResponseProperty().get()) {
			checkResponse(response);
		} else {
			showNextQuestion();
		}
	}

	private void checkResponse(String response) {
		// The reply is the formatter's integer as text, so "007" arrives as "7" and matches an
		// expected "7".
		boolean ok = Objects.equals(response, question.getExpectedText());

		questionController.showStatus(ok);
		solutionController.showStatus(ok);
		view.getScene().getWindow().sizeToScene();

		// The selector is told only after both parts show the result, since it may clear the
		// awaiting flag that enables Continue.
		questionSelector.answerReceived(ok);
	}

	private static class QuestionController {
		private final Text beginText = new Text();
		private final TextField textField = new TextField();
		private final Text endText = new Text();

		private final VBox content;

		QuestionController(Consumer<String> resultConsumer) {
			TextFlow textFlow = new TextFlow(beginText, textField, endText);
			textFlow.getStyleClass().addAll("text-flow");

			Label label = new Label(I18N.getString("play.question-label.text"));
			content = new VBox(label, textFlow);

			// The filter rejects any edit whose text would not be only digits, which still allows
			// an empty field; the formatter's value is an Integer, initially 0.
			textField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter(), 0, change ->
					change.getControlNewText().matches("\\d*") ? change : null));
			textField.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
				// Consuming Enter while the field is empty stops the action from firing, so an
				// empty reply is never checked.
				if (keyEvent.getCode() == KeyCode.ENTER && textField.getText().isEmpty()) {
					keyEvent.consume();
				}
			});

			// After a check the field is read-only but keeps its text, so a second Enter still
			// fires this action and moves on.
			textField.setOnAction(event -> resultConsumer.accept(String.valueOf(textField.getTextFormatter().getValue())));
		}

		Parent getContent() {
			return content;
		}

		void showQuestion(OperQuestion question) {
			beginText.setText(question.getBeginText());
			textField.setText("");
			// Resets the green or red color left by the previous showStatus.
			textField.setStyle("-fx-text-fill: -fx-text-inner-color;");
			textField.setEditable(true);
			// Sizes the field to the number of digits in the expected answer, for example 2
			// columns for "12".
			textField.setPrefColumnCount(question.getExpectedText().length());
			textField.requestFocus();
			endText.setText(question.getEndText());
		}

		void showStatus(boolean ok) {
			textField.setEditable(false);
			textField.setStyle("-fx-text-fill: " + (ok ? "green" : "red"));
		}
	}

	private static class SolutionController {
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

		void showQuestion(OperQuestion question) {
			beginText.setText(question.getBeginText());
			solutionText.setText(question.getExpectedText());
			endText.setText(question.getEndText());
			// Hidden until showStatus reveals it after the answer.
			content.setVisible(false);
		}

		void showStatus(boolean ok) {
			// A correct answer shows only the title, while a wrong one also shows the full
			// solution in green.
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

	private static class LearnSolutionController extends SolutionController {
		@Override
		void showQuestion(OperQuestion question) {
			titleLabel.setText(I18N.getString("play.solution-label.learn.text"));
			beginText.setText(question.getBeginText());
			solutionText.setText(question.getExpectedText());
			endText.setText(question.getEndText());
			textFlow.setVisible(true);
			content.setVisible(true);
		}
	}
}
