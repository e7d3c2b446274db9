/*
 * Picks the questions of a practice by drawing a random index among those given to init, and hands
 * question numbering, timing and grading to the shared PracticeState. init must be called before
 * nextQuestion, because it restarts the context's play clock and records the count; with zero
 * questions, Random.nextInt throws.
 */
package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.spi.Question;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;

import java.util.List;
import java.util.Random;

import javafx.beans.property.ReadOnlyBooleanProperty;

/// Sélection linéaire des questions dans une série.
public class LinearQuestionSelector implements QuestionSelector {

  private static final Random RANDOM = new Random();

  private final Context context;

  private final PracticeState state;

  private int questionCount = 0;

  /// Constructeur.
  ///
  /// @param state   MaÎtre de la pratique
  public LinearQuestionSelector(Context context, PracticeState state) {
    this.context = context;
    this.state = state;
  }

  @Override
  public void init(List<? extends Question> theQuestions) {
    context.setPlayStartTime();
    questionCount = theQuestions.size();
  }

  @Override
  public ReadOnlyBooleanProperty awaitingResponseProperty() {
    return state.awaitingResponseProperty();
  }

  @Override
  public final int nextQuestion() {
    state.nextQuestion();
    // Each call advances the question number and restarts the timer, then returns an index from 0
    // to questionCount - 1, so the same question may come up again.
    return RANDOM.nextInt(questionCount);
  }

  @Override
  public void answerReceived(boolean ok) {
    state.answerReceived(ok);
  }

}
