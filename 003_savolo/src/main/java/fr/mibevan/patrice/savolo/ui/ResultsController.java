/*
 * Shows a window-modal dialog that lists stored results in a sortable table, narrowed by three
 * combo boxes: a time window, a practice and a grouping. Every combo action reruns one refresh
 * routine. It streams each result from the context's stores, drops those older than the chosen
 * window's start and those not matching the chosen practice. It then either keeps the rows as they
 * are or merges rows that share a grouping key into one. The refreshed rows replace the observable
 * list behind the table. Its sorted view follows the column-header sort order, and ids are turned
 * into text through the stores as cells are built.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.biz.Result;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.spi.Practice;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

class ResultsController {

  private static final Logger LOGGER = LogManager.getLogger(ResultsController.class);

  /**
   * Sentinel meaning all practices, listed first in the practice combo; being a record with a null
   * component, it equals any other PracticeFiltering that holds null.
   */
  private static final PracticeFiltering NO_PRACTICE_FILTERING = new PracticeFiltering(null);

  /**
   * One formatter per controller, with its pattern read from the localized resources and shared by
   * every date cell.
   */
  private final SimpleDateFormat dateFormatter = new SimpleDateFormat(Resources.I18N.getString("results.table.date-column.date-format"));

  private final Dialog<Void> view;

  /**
   * Builds a fresh controller and blocks until the user closes its dialog; nothing is kept between
   * calls, so each opening rereads the results and resets the combos to their defaults.
   */
  static void showAndWait(final Context context, final Window owner) {
    LOGGER.trace("entering showAndWait");
    final ResultsController controller = new ResultsController(context, owner);
    controller.getView().showAndWait();
    LOGGER.trace("exiting showAndWait");
  }// showAndWait

  private ResultsController(final Context context, final Window owner) {
    LOGGER.trace("entering ResultsController");

    view = new Dialog<>();
    view.initOwner(owner);
    // Window-modal: the owner window takes no input while the dialog is open.
    view.initModality(Modality.WINDOW_MODAL);

    // A missing stylesheet fails here with a NullPointerException rather than loading nothing.
    view.getDialogPane().getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
    view.setTitle(Resources.I18N.getString("results.title"));
    view.setHeaderText(null);
    final BorderPane contentPane = new BorderPane();
    contentPane.getStyleClass().addAll("results-content");
    view.getDialogPane().setContent(contentPane);

    final ComboBox<DateEnum> dateComboBox = new ComboBox<>(FXCollections.observableArrayList(DateEnum.values()));
    // With the defaults set here and below, the dialog opens on the current session's results
    // grouped by practice.
    dateComboBox.setValue(DateEnum.SESSION);

    final List<PracticeFiltering> practiceList = new ArrayList<>();
    practiceList.add(NO_PRACTICE_FILTERING);
    // Adds one entry per practice of every thema, thema by thema; each entry is displayed through
    // PracticeFiltering.toString.
    practiceList.addAll(context.getThemas().stream().flatMap(t -> t.getPractices().stream()).map(PracticeFiltering::new).toList());
    final ComboBox<PracticeFiltering> practiceComboBox = new ComboBox<>(FXCollections.observableArrayList(practiceList));
    practiceComboBox.setValue(NO_PRACTICE_FILTERING);

    final ComboBox<GroupingEnum> groupingComboBox = new ComboBox<>(FXCollections.observableArrayList(GroupingEnum.values()));
    groupingComboBox.setValue(GroupingEnum.PRACTICE);

    final HBox hBox = new HBox(dateComboBox, practiceComboBox, groupingComboBox);
    hBox.getStyleClass().addAll("combo-hbox");
    contentPane.setTop(hBox);

    // The table shows this list through a SortedList whose comparator is bound to the table's, so
    // header clicks only reorder the view and the setAll in refresh keeps the chosen sort.
    final ObservableList<Result> results = FXCollections.observableArrayList(Collections.emptyList());
    final SortedList<Result> sortedList = new SortedList<>(results);
    final TableView<Result> tableView = new TableView<>(sortedList);
    sortedList.comparatorProperty().bind(tableView.comparatorProperty());
    tableView.setPrefWidth(850);
    contentPane.setCenter(tableView);

    final TableColumn<Result, String> dateColumn = new TableColumn<>(Resources.I18N.getString("results.table.date-column.text"));
    // Result times are epoch milliseconds, wrapped in a Date for the formatter.
    dateColumn.setCellValueFactory(cdf -> new SimpleStringProperty(dateFormatter.format(new Date(cdf.getValue().time()))));
    dateColumn.setMinWidth(120);
    dateColumn.setPrefWidth(120);
    tableView.getColumns().add(dateColumn);

    final TableColumn<Result, Integer> gradeColumn = new TableColumn<>(Resources.I18N.getString("results.table.grade-column.text"));
    gradeColumn.setCellValueFactory(cdf -> new SimpleObjectProperty<>(cdf.getValue().meanGrade()));
    gradeColumn.setStyle("-fx-alignment: center-right;");
    gradeColumn.setMinWidth(30);
    gradeColumn.setPrefWidth(50);
    tableView.getColumns().add(gradeColumn);

    final TableColumn<Result, Integer> countColumn = new TableColumn<>(Resources.I18N.getString("results.table.count-column.text"));
    countColumn.setCellValueFactory(cdf -> new SimpleObjectProperty<>(cdf.getValue().gradeCount()));
    countColumn.setStyle("-fx-alignment: center-right;");
    countColumn.setMinWidth(50);
    countColumn.setPrefWidth(60);
    tableView.getColumns().add(countColumn);

    final TableColumn<Result, String> themaColumn = new TableColumn<>(Resources.I18N.getString("results.table.thema-column.text"));
    // Thema, practice, rule and solution are stored as keys that the stores resolve to display
    // text each time a cell value is built.
    themaColumn.setCellValueFactory(cdf -> new SimpleStringProperty(context.getStores().getString(cdf.getValue().thema())));
    themaColumn.setMinWidth(60);
    themaColumn.setPrefWidth(90);
    tableView.getColumns().add(themaColumn);

    final TableColumn<Result, String> practiceColumn = new TableColumn<>(Resources.I18N.getString("results.table.practice-column.text"));
    practiceColumn.setCellValueFactory(cdf -> new SimpleStringProperty(context.getStores().getString(cdf.getValue().practice())));
    practiceColumn.setMinWidth(90);
    practiceColumn.setPrefWidth(140);
    tableView.getColumns().add(practiceColumn);

    final TableColumn<Result, String> ruleColumn = new TableColumn<>(Resources.I18N.getString("results.table.rule-column.text"));
    ruleColumn.setCellValueFactory(cdf -> new SimpleStringProperty(context.getStores().getString(cdf.getValue().rule())));
    ruleColumn.setMinWidth(90);
    ruleColumn.setPrefWidth(140);
    tableView.getColumns().add(ruleColumn);

    final TableColumn<Result, String> solutionColumn = new TableColumn<>(Resources.I18N.getString("results.table.solution-column.text"));
    solutionColumn.setCellValueFactory(cdf -> new SimpleStringProperty(context.getStores().getString(cdf.getValue().solution())));
    solutionColumn.setMinWidth(100);
    solutionColumn.setPrefWidth(240);
    tableView.getColumns().add(solutionColumn);

    // Rebuilds the rows from scratch using the current combo values; a null combo value skips that
    // filtering or grouping step.
    final Runnable refresh = () -> {
      Stream<Result> stream = context.getStores().getResultStream();
      final DateEnum dateEnum = dateComboBox.getValue();
      // ORIGIN applies no time filter at all; the other windows are recomputed on every refresh,
      // so DAY always starts 86,400,000 ms before the current time.
      if (dateEnum != null && dateEnum != DateEnum.ORIGIN) {
        long minDate = dateEnum.getMinDate(context);
        stream = stream.filter(result -> result.time() >= minDate);
      }// else
      final PracticeFiltering practiceFiltering = practiceComboBox.getValue();
      if (practiceFiltering != null && !practiceFiltering.equals(NO_PRACTICE_FILTERING)) {
        // The chosen practice becomes a ThemaPractice once per refresh, which is then matched
        // against each result.
        final ThemaPractice themaPractice = ThemaPractice.create(Objects.requireNonNull(practiceFiltering.practice()), context.getStores());
        stream = stream.filter(result -> result.matches(themaPractice));
      }// else
      final GroupingEnum groupingEnum = groupingComboBox.getValue();
      final Collection<Result> resultCollection;
      if (groupingEnum != null && groupingEnum != GroupingEnum.NO) {
        // Results sharing a classifier key are folded pairwise with Result::combine, and the
        // TreeMap returns the groups in ascending key order; with GRADE, means of 7 and 12 give
        // keys "07" and "12", one row each.
        final Map<String, Result> resultMap = stream.collect(Collectors.toMap(groupingEnum.getClassifier(), Function.identity(), Result::combine, TreeMap::new));
        resultCollection = resultMap.values();
      } else {
        resultCollection = stream.toList();
      }// else
      results.setAll(resultCollection);
    };
    // Fills the table once before it is shown; after that, any selection in any combo reruns the
    // refresh.
    refresh.run();
    dateComboBox.setOnAction(event -> refresh.run());
    practiceComboBox.setOnAction(event -> refresh.run());
    groupingComboBox.setOnAction(event -> refresh.run());

    view.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
    // Sizes the dialog window to the preferred size of its now complete content, including the
    // 850-pixel table.
    view.getDialogPane().getScene().getWindow().sizeToScene();

    LOGGER.trace("exiting ResultsController");
  }// ResultsController

  private Dialog<Void> getView() {
    return view;
  }// getView


  /**
   * Combo entry wrapping one practice, or null for no practice filter; toString shows "thema :
   * practice" or the localized all-practices text.
   */
  private record PracticeFiltering(@Nullable Practice practice) {

    @Override
    public String toString() {
      return practice == null ? Resources.I18N.getString("results.all-practices-filter.text")
                              : practice.getThema() + " : " + practice;
    }// toString
    
  }// PracticeFiltering


  /**
   * Grouping choices, each pairing a localized label with a function that maps a result to its
   * group key; results with equal keys are merged into one row.
   */
  private enum GroupingEnum {

    NO("results.no-grouping.text", (Result r) -> "%016x".formatted(r.time())), //
    /**
     * Every result gets the same empty key, so all the selected results collapse into one combined
     * row.
     */
    GENERAL("results.all-grouping.text", (Result _) -> ""), //
    /**
     * Uses the local calendar day in the system time zone, so results from the same day share a
     * row.
     */
    DATE("results.date-grouping.text", (Result r) -> String.valueOf(Instant.ofEpochMilli(r.time()).atZone(ZoneId.systemDefault()).toLocalDate())), //
    GRADE("results.grade-grouping.text", (Result r) -> "%02d".formatted(r.meanGrade())), //
    THEMA("results.thema-grouping.text", (Result r) -> "%x".formatted(r.thema())), //
    /**
     * Keys join the ids in hex, most specific first; practice 26 of thema 3 gives "1a.3", so the
     * same practice id under two themas stays in separate rows.
     */
    PRACTICE("results.practice-grouping.text", (Result r) -> "%x.%x".formatted(r.practice(), r.thema())), //
    RULE("results.rule-grouping.text", (Result r) -> "%x.%x.%x".formatted(r.rule(), r.practice(), r.thema())), //
    SOLUTION("results.solution-grouping.text", (Result r) -> "%x.%x.%x.%x".formatted(r.solution(), r.rule(), r.practice(), r.thema())),//
    ;

    private final String text;
    private final Function<Result, String> classifier;

    GroupingEnum(final String text, final Function<Result, String> classifier) {
      this.text = Resources.I18N.getString(text);
      this.classifier = classifier;
    }

    @Override
    public String toString() {
      return text;
    }

    public Function<Result, String> getClassifier() {
      return classifier;
    }

  } // GroupingEnum


  /**
   * Time-window choices; each one maps the context to the earliest result time kept, in epoch
   * milliseconds.
   */
  private enum DateEnum {

    ORIGIN("results.no-date-filter.text", _ -> 0), //
    /**
     * Fixed windows count back from the current clock: 365 days for YEAR, 61 for BIMESTER, 7 for
     * WEEK and 1 for DAY.
     */
    YEAR("results.one-year-date-filter.text", _ -> System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 365),//
    BIMESTER("results.two-months-date-filter.text", _ -> System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 61), //
    WEEK("results.one-week-date-filter.text", _ -> System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7), //
    DAY("results.one-day-date-filter.text", _ -> System.currentTimeMillis() - 1000 * 60 * 60 * 24), //
    /**
     * SESSION and PRACTICE take their start times from the context instead of from the clock.
     */
    SESSION("results.session-date-filter.text", Context::getSessionStartTime), //
    PRACTICE("results.exercice-date-filter.text", Context::getPlayStartTime),//
    ;

    private final String text;
    private final ToLongFunction<Context> minDateFunction;

    DateEnum(final String text, final ToLongFunction<Context> filter) {
      this.text = Resources.I18N.getString(text);
      this.minDateFunction = filter;
    }

    @Override
    public String toString() {
      return text;
    }

    /**
     * Evaluated at each call, so the clock-based windows move forward as time passes.
     */
    public long getMinDate(final Context context) {
      return minDateFunction.applyAsLong(context);
    }

  }


}
