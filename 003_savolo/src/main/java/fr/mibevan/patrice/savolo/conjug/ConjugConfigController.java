/*
 * Builds the configuration screen: two multi-selection lists, verbs on the left and persons on the
 * right, preselected from the saved configuration. The caller's OK button is bound to both lists
 * and stays disabled until each list has a selection. Its action writes the current selection back
 * through the environment. The configuration is read once, in the constructor, so the view shows
 * it as it was when the controller was created.
 */
package fr.mibevan.patrice.savolo.conjug;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeSet;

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

class ConjugConfigController implements ViewController {

    private static final Logger LOGGER = LogManager.getLogger(ConjugConfigController.class);
    private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.conjug.data.i18n");

    private final BorderPane view = new BorderPane();

    ConjugConfigController(ConjugPractice practice, Environment environment, Button okButton) {
        LOGGER.trace("entering ConjugConfigController");

        // Names the practice no longer offers are filtered out here, so the preselection below
        // only ever matches existing list items.
        ConjugConfig config = ConjugConfig.deserialize(environment.loadConfig(), practice);

        view.getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.getStyleClass().addAll("config-content");

        // left: verbs
        {
            ListView<String> verbsListView = new ListView<>();
            verbsListView.getItems().setAll(practice.getVerbs());
            MultipleSelectionModel<String> verbsSelModel = verbsListView.getSelectionModel();
            verbsSelModel.setSelectionMode(SelectionMode.MULTIPLE);
            // Selects by index rather than by item. When the config's verb set is empty, every
            // index is selected.
            for (int i = 0; i < verbsListView.getItems().size(); ++i) {
                if (config.selectedVerb(verbsListView.getItems().get(i))) {
                    verbsSelModel.selectIndices(i);
                }
            }
            // getSelectedItem is null only when nothing is selected. For a practice with no verbs,
            // selectAll also leaves the selection empty.
            if (verbsSelModel.getSelectedItem() == null) {
                // no verb was selected => select all verbs
                verbsSelModel.selectAll();
            }

            Label verbsLabel = new Label(I18N.getString("config.verbs-label.text"));

            VBox verbsBox = new VBox();
            verbsBox.getChildren().addAll(verbsLabel, verbsListView);
            verbsBox.getStyleClass().addAll("verbs-box");
            VBox.setVgrow(verbsListView, Priority.ALWAYS);
            view.setLeft(verbsBox);

            // right: persons
            ListView<String> personsListView = new ListView<>();
            personsListView.getItems().setAll(practice.getPersons());
            MultipleSelectionModel<String> personsSelModel = personsListView.getSelectionModel();
            personsSelModel.setSelectionMode(SelectionMode.MULTIPLE);
            for (int i = 0; i < personsListView.getItems().size(); ++i) {
                if (config.selectedPerson(personsListView.getItems().get(i))) {
                    personsSelModel.selectIndices(i);
                }
            }
            if (personsSelModel.getSelectedItem() == null) {
                // no person was selected => select all persons
                personsSelModel.selectAll();
            }

            Label personsLabel = new Label(I18N.getString("config.persons-label.text"));

            VBox personsBox = new VBox();
            personsBox.getChildren().addAll(personsLabel, personsListView);
            personsBox.getStyleClass().addAll("persons-box");
            VBox.setVgrow(personsListView, Priority.ALWAYS);
            view.setRight(personsBox);

            // okButton
            okButton.disableProperty().bind(
                    verbsSelModel.selectedItemProperty().isNull().
                            or(personsSelModel.selectedItemProperty().isNull()));
            // Just above, the button is bound to stay disabled while either list has no selected
            // item, so this handler always sees at least one verb and one person. The selections
            // are copied into TreeSets, so the saved text lists names alphabetically, verbs first
            // and then persons, with no duplicates.
            okButton.setOnAction(event -> {
                TreeSet<String> verbs = new TreeSet<>(verbsSelModel.getSelectedItems());
                LOGGER.info("new verbs \"{}\"", verbs);
                TreeSet<String> persons = new TreeSet<>(personsSelModel.getSelectedItems());
                LOGGER.info("new persons \"{}\"", persons);
                // Only this handler writes the configuration; building the view reads it but never
                // saves it.
                environment.saveConfig(new ConjugConfig(verbs, persons).serialize());
            });
        }

        LOGGER.trace("exiting ConjugConfigController");
    }

    @Override
    public Parent getView() {
        return view;
    }


}
