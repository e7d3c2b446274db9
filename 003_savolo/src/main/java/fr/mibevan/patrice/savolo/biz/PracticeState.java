package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.spi.Practice;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;

/// État de la pratique.
///
/// Cette classe suit le questionnaire en cours, la question actuelle, les
/// réponses aux questions, et calcule les résultats.
public class PracticeState {

  /// Exerciseur à l'origine de l'instance.
  private final Practice practice;

  // ==========================================
  // S'il y en a un
  // ==========================================

  /// Numéro de la question en cours (première = 1).
  private final ReadOnlyIntegerWrapper questionCountProperty =
      new ReadOnlyIntegerWrapper(0);

  /// Le questionnaire attend une réponse du joueur.
  private final ReadOnlyBooleanWrapper awaitingResponseProperty =
      new ReadOnlyBooleanWrapper(false);

  // ==========================================
  // Après une réponse
  // ==========================================

  /// La réponse était correcte.
  private final ReadOnlyBooleanWrapper okResponseProperty =
      new ReadOnlyBooleanWrapper(false);

  /// Temps de réponse en secondes.
  private final ReadOnlyDoubleWrapper responseTimeProperty =
      new ReadOnlyDoubleWrapper(0);

  /// Note attribuée.
  ///
  /// Elle correspond au dernier résultat, ou au résultat actuellement en cours.
  private final ReadOnlyDoubleWrapper gradeProperty =
      new ReadOnlyDoubleWrapper(0);

  /// Somme des notes attribuées permettant de calculer `meanProperty` avec
  /// `gradeCount`.
  private double gradeSum = 0;

  /// Nombre de questions notées.
  private int gradeCount = 0;

  /// Moyenne des points des réponses au questionnaire.
  ///
  /// La moyenne calculée est réactualisée après chaque réponse.
  private final ReadOnlyDoubleWrapper meanProperty =
      new ReadOnlyDoubleWrapper(0);

  /// Date de lancement du chronométrage en fractions de secondes.
  private long startTime = System.currentTimeMillis();

  /// Constructeur.
  ///
  /// @param practice Pratique concernée
  public PracticeState(Practice practice) {
    this.practice = practice;
  }

  /// Passe à la question suivante et relance le chronométrage.
  public void nextQuestion() {
    // The first call moves the count from 0 to 1, matching the number of the first question.
    questionCountProperty.set(questionCountProperty.get() + 1);
    // The timer restarts here, so a response time is always measured from the latest call.
    startTime = System.currentTimeMillis();
    awaitingResponseProperty.set(true);
  }

  /// Traite la réponse à une question.
  ///
  /// @param ok La réponse était correcte
  public void answerReceived(boolean ok) {
    // Elapsed time is read once, so the grade below uses the same value as responseTimeProperty.
    double responseTime = getElapsedSec();
    okResponseProperty.set(ok);
    responseTimeProperty.set(responseTime);
    // A wrong answer scores 0 whatever the time. practice.getGrade is consulted only for correct
    // answers.
    double grade = ok ? practice.getGrade(responseTime) : 0;
    gradeProperty.set(grade);
    ++gradeCount;
    gradeSum += grade;
    // Running mean over every answer in the series: grades 0.8 then 0 give 0.4.
    meanProperty.set(gradeSum / gradeCount);
    // Cleared last, so listeners of this property see the grade and the mean already updated.
    awaitingResponseProperty.set(false);
  }

  /// Retourne la propriété à laquelle est associé le numéro de la question.
  ///
  /// @return Numéro de la question en cours
  public ReadOnlyIntegerProperty questionCountProperty() {
    return questionCountProperty.getReadOnlyProperty();
  }

  /// Retourne la propriété indiquant qu'une réponse du joueur est attendue.
  ///
  /// `true` si le joueur doit répondre à une question, `false` sinon.
  ///
  /// @return Propriété indiquant qu'une réponse du joueur est attendue
  public ReadOnlyBooleanProperty awaitingResponseProperty() {
    return awaitingResponseProperty.getReadOnlyProperty();
  }

  /// Retourne la propriété indiquant si la réponse est bonne ou pas.
  ///
  /// @return Propriété indiquant si la réponse est correcte ou pas
  public ReadOnlyBooleanProperty okResponseProperty() {
    return okResponseProperty.getReadOnlyProperty();
  }

  /// Retourne la propriété indiquant le temps de réponse.
  ///
  /// @return Propriété indiquant le temps de réponse
  public ReadOnlyDoubleProperty responseTimeProperty() {
    return responseTimeProperty.getReadOnlyProperty();
  }

  /// Retourne la propriété indiquant la note attribuée au résultat.
  ///
  /// @return Propriété indiquant la note attribuée au résultat
  public ReadOnlyDoubleProperty gradeProperty() {
    return gradeProperty.getReadOnlyProperty();
  }

  /// Retourne la propriété indiquant la moyenne des résultats au questionnaire.
  ///
  /// @return Propriété indiquant la moyenne des résultats au questionnaire
  public ReadOnlyDoubleProperty meanProperty() {
    return meanProperty.getReadOnlyProperty();
  }

  /// Retourne le temps écoulé entre `startTime` et le temps en cours.
  ///
  /// Le temps est chronométré en secondes.
  private double getElapsedSec() {
    // Converts milliseconds to seconds: 1500 ms gives 1.5.
    return (System.currentTimeMillis() - startTime) / 1000.0;
  }

  /// Retourne la note en cours.
  ///
  /// Si aucune réponse n'a été envoyée, la note actuelle est calculée en
  /// tenant compte du temps écoulé depuis l'envoi de la question.
  ///
  /// Sinon, elle est obtenue directement depuis `gradeProperty`.
  public double getFallingGrade() {
    // While an answer is awaited, the grade is recomputed from the time elapsed so far. Afterwards
    // it stays at the recorded grade.
    return awaitingResponseProperty.get()
        ? practice.getGrade(getElapsedSec())
        : gradeProperty.get();
  }

}
