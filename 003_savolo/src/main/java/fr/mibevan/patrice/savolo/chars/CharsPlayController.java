/*
 * Shows a tile grid with one button per configured character and runs a question loop, either in
 * learn mode or in play mode. The constructor reads the config, builds the question list and the
 * buttons, and start must then hand the questions to the selector and show the first one. Answers
 * come from button clicks or typed keys. They are ignored while a sound plays. While the selector
 * awaits an answer they are checked; otherwise they advance to the next question. Play mode adds
 * spoken prompts and a bottom button whose label and action follow the sound and awaiting states.
 */
package fr.mibevan.patrice.savolo.chars;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.SimpleQuestion;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.scene.media.Media;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

class CharsPlayController implements ViewController {
    private static final Logger LOGGER = LogManager.getLogger(CharsPlayController.class);

    private final CharsPractice practice;
    private final QuestionSelector questionSelector;
    private final Environment environment;
    private final boolean forPlaying;

    private final List<SimpleQuestion> questions;
    /**
     * Maps each displayed character to its button. It is used to recolour buttons and to accept
     * only typed keys that match a button.
     */
    private final Map<String, Button> responseMap = new HashMap<>();

    private final BorderPane view = new BorderPane();

    /**
     * Solution of the current question. It stays null until showNextQuestion first runs.
     */
    private @Nullable String expectedResponse = null;

    CharsPlayController(CharsPractice practice, Environment environment,
                        QuestionSelector questionSelector, boolean forPlaying) {
        LOGGER.trace("entering CharsPlayController");
        this.practice = practice;
        this.questionSelector = questionSelector;
        this.environment = environment;
        this.forPlaying = forPlaying;
        CharsConfig config = CharsConfig.deserialize(environment.loadConfig(), practice);
        // Indices returned by questionSelector.nextQuestion are positions in this list.
        this.questions = buildQuestions(config);
        view.getStylesheets().add(
            Objects.requireNonNull(this.getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.getStyleClass().addAll("practice-content");

        Label titleLabel = new Label(
            CharsThema.I18N.getString(forPlaying ? "play.title-label.play.text" : "play.title-label.learn.text"));
        view.setTop(titleLabel);

        // Shared by clicks and key presses so both follow the same rules: nothing happens while a
        // sound is still playing.
        Consumer<String> responseConsumer = response -> {
            if (!environment.soundPlayingProperty().get()) {
                if (questionSelector.awaitingResponseProperty().get()) {
                    checkResponse(response);
                } else {
                    showNextQuestion();
                }
            }
        };
        List<String> codepointsList =
            practice.getCodepoints().stream().filter(config::selectedCodepoint) .map(Character::toString).toList();
        TilePane tilePane = new TilePane();
        tilePane.getStyleClass().add("codepoints-tile-pane");
        // Aims for a 16:9 grid: columns = ceil(sqrt(n*16/9)). For 26 letters, 416/9 ≈ 46.2, whose
        // square root is ≈ 6.8, giving 7 columns. For 10 digits, 160/9 ≈ 17.8, whose square root
        // is ≈ 4.2, giving 5 columns.
        tilePane.setPrefColumns(
            Math.toIntExact(Math.round(Math.ceil(Math.sqrt((codepointsList.size() * 16) / 9.0)))));
        for (String label : codepointsList) {
            Button button = new Button(label);
            button.getStyleClass().add("codepoint-button");
            button.setFont(Font.font(config.getSelectedFontName(), 64));
            button.setPrefSize(100, 100);
            button.setOnAction(event -> responseConsumer.accept(label));
            responseMap.put(label, button);
            tilePane.getChildren().add(button);
        }
        // The typed character must exactly match a button label, so case matters: typing "a"
        // during the uppercase practice is ignored.
        tilePane.addEventFilter(KeyEvent.KEY_TYPED, keyEvent -> {
            String response = keyEvent.getCharacter();
            if (responseMap.get(response) != null) {
                responseConsumer.accept(response);
            }
        });
        view.setCenter(tilePane);

        if (forPlaying) {
            Button fourStatesButton = new Button();
            // The label is recomputed whenever either property changes, choosing one of four texts
            // through getButtonText.
            fourStatesButton.textProperty().bind(
                Bindings.createStringBinding(
                    () -> CharsThema.I18N.getString(
                        getButtonText(environment.soundPlayingProperty().get(), questionSelector.awaitingResponseProperty().get()))
                    , environment.soundPlayingProperty(), questionSelector.awaitingResponseProperty()));
            fourStatesButton.disableProperty().bind(environment.soundPlayingProperty());
            // While awaiting an answer, replays the prompt and the expected character's sound.
            // Otherwise it moves to the next question. requireNonNull throws if no question has
            // been shown yet.
            fourStatesButton.setOnAction(event -> {
                if (questionSelector.awaitingResponseProperty().get()) {
                    playSound("trouvle.wav");
                    playSound(Objects.requireNonNull(expectedResponse).toLowerCase() + ".wav");
                } else {
                    showNextQuestion();
                }
            });

            ButtonBar buttonBar = new ButtonBar();
            buttonBar.getStyleClass().add("button-bar");
            buttonBar.getButtons().add(fourStatesButton);
            view.setBottom(buttonBar);
        }
        LOGGER.trace("exiting CharsPlayController");
    }

    @Override
    public Parent getView() {
        return view;
    }

    @Override
    public void start() {
        // The selector must receive the questions before the first nextQuestion call, which is why
        // start does both in this order.
        questionSelector.init(questions);
        showNextQuestion();
    }

    private List<SimpleQuestion> buildQuestions(CharsConfig config) {
        return practice.getCodepoints().stream()
            .filter(config::selectedCodepoint)
            .map(cp ->
                new SimpleQuestion(config.getSelectedFontName(), Character.toString(cp)))
            .toList();
    }

    /**
     * inTalk is whether a sound is playing and inQuestion is whether an answer is awaited. For
     * example, true/false gives the wait text and false/true gives the repeat text.
     */
    private static String getButtonText(boolean inTalk, boolean inQuestion) {
        if (inQuestion) {
            return inTalk ? "play.listen-button.text" : "play.repeat-button.text";
        } else {
            return inTalk ? "play.wait-button.text" : "play.continue-button.text";
        }
    }

    private void showNextQuestion() {
        // Also clears the colours from the previous answer before the new prompt.
        expectedResponse = questions.get(questionSelector.nextQuestion()).getSolution();
        responseMap.values().forEach(button -> button.setTextFill(Color.BLACK));
        if (forPlaying) {
            playSound("trouvle.wav");
            // Sound files are named after the lower-cased character, so "A" plays "a.wav".
            playSound(expectedResponse.toLowerCase() + ".wav");
        }
    }

    private void checkResponse(String response) {
        if (forPlaying) {
            boolean ok = Objects.equals(response, expectedResponse);
            // The expected button turns green whether or not the answer was right. On a wrong
            // answer the chosen button also turns red and its sound is played.
            responseMap.get(expectedResponse).setTextFill(Color.GREEN);
            if (ok) {
                playSound("oui.wav");
            } else {
                Button responseButton = responseMap.get(response);
                if (responseButton != null) {
                    responseButton.setTextFill(Color.RED);
                }
                playSound("cestun.wav");
                playSound(response.toLowerCase() + ".wav");
            }
            // Play mode reports the real outcome to the selector.
            questionSelector.answerReceived(ok);
        } else {
            // Learn mode treats any press as correct: it highlights and voices only the chosen
            // character, then advances the selector without changing expectedResponse.
            responseMap.values().forEach(button -> button.setTextFill(Color.BLACK));
            responseMap.get(response).setTextFill(Color.GREEN);
            playSound(response.toLowerCase() + ".wav");
            questionSelector.answerReceived(true);
            questionSelector.nextQuestion();
        }
    }

    private void playSound(String soundName) {
        // The path is resolved relative to this class's package. A missing file is only logged, so
        // play goes on without that sound.
        String resourceName = "data/" + soundName;
        URL url = getClass().getResource(resourceName);
        if (url != null) {
            environment.playSound(new Media(url.toExternalForm()));
        } else {
            LOGGER.warn("Missing sound resource {}", resourceName);
        }
    }
}
