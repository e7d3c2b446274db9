package fr.mibevan.patrice.savolo.biz;

/// Repésente un résultat du questionnaire.
///
/// Une instance correspond à un résultat obtenu pour un thème, pratique, règle et solution donnés.
/// Elle contient la moyenne des notes des questions ayant eu les mêmes thème, pratique, règle et solution.
///
/// Elle peut aussi contenir des résultats incomplets.
/// Dans ce cas, le thème, la pratique, la règle ou la solution peuvent ne pas être renseignés.
/// La valeur est alors 0.
///
/// Ainsi, le résultat global obtenu en fin de questionnaire contient les moyennes de tous les résultats.
public class Result {

  /// Thème de la question (0 si sans objet ou résultat incomplet).
  private final int thema;

  /// Pratique, telle que fournie par `Thema.practices` (0 si sans objet ou résultat incomplet).
  private final int practice;

  /// Règle, telle que fournie par `Practice.questions` (0 si sans objet ou résultat incomplet).
  private final int rule;

  /// Solution, telle que fournie par `Question.answers` (0 si sans objet ou résultat incomplet).
  private final int solution;

  /// Somme des notes de réponses correspondant aux thème, pratique, règle et solution demandés.
  ///
  /// La note est un entier entre 0 et 255.
  private final int gradeSum;

  /// Nombre de notes correspondant aux thème, pratique, règle et solution demandés.
  private final int gradeCount;

  /// Date de création de l'instance, en fraction de secondes.
  private final long time;

  /// Constructeur pour un résultat unitaire.
  ///
  /// @param thema Thème de la question (0 si sans objet ou résultat incomplet)
  /// @param practice Pratique, telle que fournie par `Thema.practices` (0 si sans objet)
  /// @param rule Règle, telle que fournie par `Practice.questions` (0 si sans objet)
  /// @param solution Solution, telle que fournie par `Question.answers` (0 si sans objet)
  /// @param grade Note comprise entre 0 et 255 (note maximale)
  public Result(int thema, int practice, int rule, int solution, int grade) {
    this.thema = thema;
    this.practice = practice;
    this.rule = rule;
    this.solution = solution;
    gradeSum = grade;
    // A unit result counts as one note, so meanGrade returns the grade given.
    gradeCount = 1;
    // Milliseconds since the epoch. ResultStore keeps only the bits above the lowest 8 when
    // saving.
    time = System.currentTimeMillis();
  }

  /// Constructeur complet, utilisé pour le décodage de données issues d'un fichier
  /// d'historique et pour la combinaison de résultats.
  ///
  /// @param thema Thème de la question (0 si sans objet ou résultat incomplet)
  /// @param practice Pratique, telle que fournie par `Thema.practices` (0 si sans objet)
  /// @param rule Règle, telle que fournie par `Practice.questions` (0 si sans objet)
  /// @param solution Solution, telle que fournie par `Question.answers` (0 si sans objet)
  /// @param gradeSum Somme des notes
  /// @param gradeCount Nombre de notes
  /// @param time Date de création de l'instance
  Result(int thema, int practice, int rule, int solution, int gradeSum,
      int gradeCount, long time) {
    this.time = time;
    this.thema = thema;
    this.practice = practice;
    this.rule = rule;
    this.solution = solution;
    this.gradeSum = gradeSum;
    this.gradeCount = gradeCount;
  }

  /// Combine l'instance en cours avec le résultat donné.
  ///
  /// La combinaison emporte les valeurs communes, ou met à 0 les valeurs qui différent.
  ///
  /// @param other L'autre instance à combiner avec la première
  ///
  /// @return Le résultat de la combinaison entre les deux instances
  public Result combine(Result other) {
    int newThema = thema;
    int newPractice = practice;
    int newRule = rule;
    int newSolution = solution;
    // The levels form a hierarchy: the first differing level and every level below it become 0.
    // For example, (1,2,3,4) combined with (1,2,5,4) gives (1,2,0,0). Only a non-zero field of
    // this instance is compared, so a 0 stays 0.
    if (newThema != 0 && newThema != other.thema()) {
      newThema = 0;
      newPractice = 0;
      newRule = 0;
      newSolution = 0;
    } else if (newPractice != 0 && newPractice != other.practice()) {
      newPractice = 0;
      newRule = 0;
      newSolution = 0;
    } else if (newRule != 0 && newRule != other.rule()) {
      newRule = 0;
      newSolution = 0;
    } else if (newSolution != 0 && newSolution != other.solution()) {
      newSolution = 0;
    }

    // Sums and counts are added rather than means, so every original grade weighs equally in the
    // combined mean.
    int newGradeSum = gradeSum + other.gradeSum;
    int newGradeCount = gradeCount + other.gradeCount;
    // The combination keeps the earliest creation time.
    long newTime = Math.min(time, other.time);

    return new Result(newThema, newPractice, newRule, newSolution, newGradeSum,
        newGradeCount, newTime);
  }

  /// Retourne le thème de la question (0 si sans objet ou résultat incomplet).
  public int thema() {
    return thema;
  }

  /// Retourne la pratique, telle que fournie par `Thema.practices` (0 si sans objet ou résultat incomplet).
  public int practice() {
    return practice;
  }

  /// Retourne la règle, telle que fournie par  `Practice.questions` (0 si sans objet ou résultat incomplet).
  public int rule() {
    return rule;
  }

  /// Retourne la solution, telle que fournie par `Question.answers` (0 si sans objet ou résultat incomplet).
  public int solution() {
    return solution;
  }

  /// Retourne la moyenne des notes pour les question auxquelles le résultat est associé.
  ///
  /// @return Moyenne des notes entre 0 et 255, 255 étant la meilleure note
  public int meanGrade() {
    // Rounded to the nearest integer: a sum of 3 over 2 notes gives 1.5, which rounds to 2.
    return Math.round((float) gradeSum / gradeCount);
  }

  /// Retourne le nombre de notes qui ont servi à calculer la moyenne.
  ///
  /// @return Nombre de notes ayant servi à calculer la moyenne
  public int gradeCount() {
    return gradeCount;
  }

  /// Retourne l'heure de création du résultat, en fractions de seconde.
  ///
  /// @return Heure de création du résultat, en fractions de seconde
  public long time() {
    return time;
  }

  /// Détermine si le résultat est associé au thème et à la pratique donnés.
  ///
  /// @param themaPractice Thème et pratique recherchés
  ///
  /// @return `true` si le résultat est associé au thème et à la pratique, `false` sinon
  public boolean matches(ThemaPractice themaPractice) {
    // Rule and solution are ignored. A result whose thema or practice was zeroed by combine
    // matches only a key holding those zeros.
    return thema == themaPractice.thema() && practice == themaPractice.practice();
  }

}
