/*
 * Chooses which question to ask next in a practice session and records how each answer went. init
 * turns every question into a pair of interned rule and solution ids, then replays the stored
 * results of this thema and practice, in order, to seed a smoothed grade per question.
 * nextQuestion draws an index at random, weighted towards low smoothed grades. answerReceived then
 * updates that same question's grade, plays a sound if enabled and appends a new result. init must
 * run before nextQuestion, and each answerReceived applies to the index from the latest
 * nextQuestion.
 */
package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.spi.Question;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.media.Media;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartQuestionSelector implements QuestionSelector {

    private static final Logger LOGGER = LogManager.getLogger(SmartQuestionSelector.class);
    private static final Random RANDOM = new Random();
    /**
     * Each new grade counts for a third of the smoothed value: starting from 0, a grade of 20
     * gives (0 + 10) / 1.5 = 6.67, and a second 20 gives (6.67 + 10) / 1.5 = 11.11, slowly
     * approaching 20.
     */
    private static final double NEW_GRADE_WEIGHT = 0.5;
    /**
     * A smoothed grade of 0 weighs 22.22 and a grade of 20 weighs 2.22, so an unknown question is
     * about ten times as likely as a perfect one.
     */
    private static final double WEIGHT_FOR_WORST_GRADE = 22.22;

    private final ThemaPractice themaPractice;
    private final Context context;
    private final PracticeState state;
    private final Class<?> clazz;
    /**
     * Stays empty until init fills it, with one entry per question in the order of the list given
     * to init.
     */
    private QuestionData [] questionDatas = new QuestionData[0];
    private int questionIndex = 0;

    public SmartQuestionSelector(Context context, ThemaPractice themaPractice, PracticeState state, Class<?> clazz) {
        this.context = context;
        this.themaPractice = themaPractice;
        this.state = state;
        this.clazz = clazz;
    }

    @Override
    public void init(List<? extends Question> theQuestions) {
        final var stores = context.getStores();
        context.setPlayStartTime();
        questionDatas = theQuestions.stream().map(this::createQuestionData).toArray(QuestionData[]::new);
        // Only results whose ids match this thema and practice are replayed, so the smoothing
        // rebuilds the same state it had when the last session ended.
        stores.getResultStream()
                .filter(result -> result.matches(themaPractice))
                .forEachOrdered(this::findQuestionAndFilter);
    }

    private QuestionData createQuestionData(Question question) {
        final var rule = context.getStores().getId(question.getRule());
        final var solution = context.getStores().getId(question.getSolution());
        return new QuestionData(rule, solution);
    }

    /**
     * Results whose rule and solution ids match no current question are ignored; only the first
     * matching entry is updated.
     */
    private void findQuestionAndFilter(Result result) {
        for (var questionData : questionDatas) {
            if (questionData.rule() == result.rule() && questionData.solution() == result.solution()) {
                questionData.filterGrade(result.meanGrade());
                break;
            }
        }
    }

    @Override
    public ReadOnlyBooleanProperty awaitingResponseProperty() {
        return state.awaitingResponseProperty();
    }

    @Override
    public final int nextQuestion() {
        questionIndex = chooseQuestion();
        state.nextQuestion();
        return questionIndex;
    }

    @Override
    public void answerReceived(boolean ok) {
        state.answerReceived(ok);
        // The grade is read after state.answerReceived, so it already reflects this answer; a
        // wrong answer and a grade of exactly 20 each have their own sound.
        final var grade = (int) state.gradeProperty().get();
        if (context.getStores().soundEnabledProperty().get()) {
            if (! ok) {
                playSound("data/savolba.wav");
            } else if (grade == 20) {
                playSound("data/savolo.wav");
            }
        }
        questionDatas[questionIndex].filterGrade(grade);
        context.getStores().addResult(new Result(themaPractice.thema(), themaPractice.practice(),
                questionDatas[questionIndex].rule(), questionDatas[questionIndex].solution(), grade));
    }

    // Choose a question.
    //
    // Each question gets a weight that grows as its filtered grade gets lower,
    // so the questions with the lowest grades are chosen more often.
    //
    // This method builds the cumulated weights of the questions.
    // Then, it generates one random number in [0,sum(weights)[ and searches it
    // in the cumulated weights.
    //
    private int chooseQuestion() {
        // At least one question is needed, because probas[0] is read unconditionally.
        final var probas = new double[questionDatas.length];
        probas[0] = gradeToWeight(questionDatas[0].filteredGrade());
        for (int i = 1; i < questionDatas.length; ++i) {
            probas[i] = probas[i - 1] + gradeToWeight(questionDatas[i].filteredGrade());
        }
        // Obtain a number between [0, max[.
        final var searchedValue = RANDOM.nextDouble() * probas[questionDatas.length - 1];
        final var searchResult = Arrays.binarySearch(probas, searchedValue);
        // A miss returns minus the insertion point minus one, so this yields the first cumulative
        // weight above the drawn value: with cumulated weights [2.22, 24.44] and a draw of 10, the
        // insertion point is 1, so question 1 is chosen.
        return searchResult >= 0 ? searchResult : -searchResult - 1;
    }

    private static double gradeToWeight(double grade) {
        return WEIGHT_FOR_WORST_GRADE - grade;
    }

    private void playSound(String resourceName) {
        // A relative name is resolved against the package of the given class.
        final var url = clazz.getResource(resourceName);
        if (url != null) {
            context.getMediaSequencer().playSound(new Media(url.toExternalForm()));
        } else {
            LOGGER.warn("Missing sound resource {}", resourceName);
        }
    }

    private static class QuestionData {
        private final int rule;
        private final int solution;
        private double filteredGrade = 0;

        private QuestionData(int rule, int solution) {
            this.rule = rule;
            this.solution = solution;
        }

        int rule() {
            return rule;
        }

        int solution() {
            return solution;
        }

        private void filterGrade(double newGrade) {
            filteredGrade = (filteredGrade + NEW_GRADE_WEIGHT * newGrade) / (1 + NEW_GRADE_WEIGHT);
        }

        double filteredGrade() {
            return filteredGrade;
        }
    }
}
