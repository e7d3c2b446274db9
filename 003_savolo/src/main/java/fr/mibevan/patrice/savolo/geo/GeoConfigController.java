/*
 * Builds the settings view: a multi-select list of part names on the left and a list of rules on
 * the right. Both lists start from the saved config. The given OK button is enabled only while
 * each list has a selection, and pressing it saves the chosen rule index and parts as a new
 * serialized GeoConfig through the environment.
 */
package fr.mibevan.patrice.savolo.geo;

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

class GeoConfigController implements ViewController
{
    private static final Logger LOGGER = LogManager.getLogger(GeoConfigController.class);
    private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.geo.data.i18n");

    private final BorderPane view = new BorderPane();

    GeoConfigController(GeoPractice practice, Environment environment, Button okButton)
    {
        LOGGER.trace("entering GeoConfigController");
        GeoConfig config = GeoConfig.deserialize(environment.loadConfig(), practice);
        view.getStylesheets().add(Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.getStyleClass().addAll("config-content");
        ListView<String> locationsListView = new ListView<>();
        // Part names are sorted for display, so list indices do not follow the practice's part
        // order.
        locationsListView.getItems().setAll(practice.getParts().stream().map(GeoResources.Part::toString).sorted().toList());
        MultipleSelectionModel<String> locationsSelModel = locationsListView.getSelectionModel();
        locationsSelModel.setSelectionMode(SelectionMode.MULTIPLE);
        // Each name the config accepts is selected. A saved empty set therefore selects every
        // item.
        for (int i = 0;  i < locationsListView.getItems().size();  i++) {
            if (config.selectedPart(locationsListView.getItems().get(i))) {
                locationsSelModel.selectIndices(i);
            }
        }
        // If nothing ended up selected, everything is selected, so the OK button does not start
        // out disabled.
        if (locationsSelModel.getSelectedItem() == null) { locationsSelModel.selectAll(); }
        Label locationsLabel = new Label(I18N.getString("config.locations-label.text"));
        VBox locationsBox = new VBox();
        locationsBox.getChildren().addAll(locationsLabel, locationsListView);
        locationsBox.getStyleClass().addAll("locations-box");
        VBox.setVgrow(locationsListView, Priority.ALWAYS);
        view.setLeft(locationsBox);
        ListView<String> rulesListView = new ListView<>();
        rulesListView.getItems().setAll(practice.getRules().stream().map(GeoResources.GeoRule::toString).toList());
        MultipleSelectionModel<String> rulesSelModel = rulesListView.getSelectionModel();
        // deserialize keeps the index within the rule count. selectFirst covers the case where no
        // item is selected after that call.
        rulesSelModel.select(config.getRuleIndex());
        if (rulesSelModel.getSelectedItem() == null) { rulesSelModel.selectFirst(); }
        Label rulesLabel = new Label(I18N.getString("config.rules-label.text"));
        VBox rulesBox = new VBox();
        rulesBox.getChildren().addAll(rulesLabel, rulesListView);
        rulesBox.getStyleClass().addAll("rules-box");
        VBox.setVgrow(rulesListView, Priority.ALWAYS);
        view.setRight(rulesBox);
        // The binding keeps OK disabled while either list has no selected item.
        okButton.disableProperty().bind(
            rulesSelModel.selectedItemProperty().isNull().or(locationsSelModel.selectedItemProperty().isNull()));

        okButton.setOnAction(event -> {
            int selectedRuleIndex = rulesSelModel.getSelectedIndex();
            LOGGER.info("new rule index {}", selectedRuleIndex );
            // The TreeSet sorts the names and drops duplicates, so the saved part lines are in
            // alphabetical order.
            TreeSet<String> selectedPartNames = new TreeSet<>(locationsSelModel.getSelectedItems());
            LOGGER.info("new locations {}", selectedPartNames);
            environment.saveConfig(new GeoConfig(rulesSelModel.getSelectedIndex(), selectedPartNames).serialize());
        });
        LOGGER.trace("exiting GeoConfigController");
    }

    @Override
    public Parent getView()
    {
        return view;
    }
}
