/*
 * Builds the settings panel where the user picks which tables a practice asks about. The panel
 * starts from the saved configuration, and the caller's OK button writes the new choice back. A
 * multi-select list shows the table numbers as strings. Saved tables are preselected, or all of
 * them if none ended up selected. The OK button stays disabled while nothing is selected, and its
 * action parses the chosen strings back to integers before saving them.
 */
package fr.mibevan.patrice.savolo.oper;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Controller to configure a selectable operation. */
class OperConfigController implements ViewController {
	private static final Logger LOGGER = LogManager.getLogger(OperConfigController.class);
	private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.oper.data.i18n");

	/** Main panel. */
	private final BorderPane view = new BorderPane();

	OperConfigController(OperPractice practice, Environment environment, Button okButton) {
		LOGGER.trace("entering OperConfigController");

		// Saved bytes are filtered against this practice's tables before they are used for
		// preselection.
		OperConfig config = OperConfig.deserialize(environment.loadConfig(), practice);

		view.getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
		view.getStyleClass().addAll("config-content");

		ListView<String> tablesListView = new ListView<>();
		tablesListView.getItems().setAll(practice.tableStream().mapToObj(String::valueOf).toList());
		MultipleSelectionModel<String> tablesSelModel = tablesListView.getSelectionModel();
		tablesSelModel.setSelectionMode(SelectionMode.MULTIPLE);
		// Each list item is the decimal string of a table, so selecting by that string matches the
		// list entry.
		practice.tableStream().filter(config::selectedTable).mapToObj(String::valueOf).forEach(tablesSelModel::select);
		// Falls back to selecting every table when no saved table was matched.
		if (tablesSelModel.getSelectedItem() == null) {
			tablesSelModel.selectAll();
		}

		Label tablesLabel = new Label(I18N.getString("config.tables-label.text"));
		VBox tablesBox = new VBox();
		tablesBox.getChildren().addAll(tablesLabel, tablesListView);
		tablesBox.getStyleClass().addAll("verbs-box");
		VBox.setVgrow(tablesListView, Priority.ALWAYS);

		view.setCenter(tablesBox);

		// Binding to a null selected item keeps OK disabled with an empty selection, so this
		// dialog never saves an empty set.
		okButton.disableProperty().bind(tablesSelModel.selectedItemProperty().isNull());

		okButton.setOnAction(event -> {
			// The selected items are the table strings built above, so parseInt gets only digits.
			List<Integer> selectedTables = tablesSelModel.getSelectedItems().stream().map(Integer::parseInt).toList();
			LOGGER.info("new tables {}", selectedTables);
			environment.saveConfig(new OperConfig(selectedTables).serialize());
		});

		LOGGER.trace("exiting OperConfigController");
	}

	@Override
	public Parent getView() {
		return view;
	}
}
