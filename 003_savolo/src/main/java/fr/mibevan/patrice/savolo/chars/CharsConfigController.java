/*
 * Builds the settings view for one practice, with a list of font families on the left and the
 * practice's characters on the right. Both lists start from the saved config. The OK button passed
 * in is disabled unless each list has a selection, and pressing it serializes the current choices
 * through the environment. The controller only writes the config; the play views read it back when
 * they are built.
 */
package fr.mibevan.patrice.savolo.chars;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

class CharsConfigController implements ViewController {
    private static final Logger LOGGER = LogManager.getLogger(CharsConfigController.class);

    private final BorderPane view = new BorderPane();

    @SuppressWarnings("OverlyLongLambda")
    CharsConfigController(CharsPractice practice, Environment environment, Button okButton) {
        LOGGER.trace("entering CharsConfigController");
        // Saved bytes are read once here, so the selections reflect the config as it was when the
        // dialog opened.
        CharsConfig config = CharsConfig.deserialize(environment.loadConfig(), practice);
        view.getStylesheets().add(
            Objects.requireNonNull(this.getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.getStyleClass().addAll("config-content");

        // Build font selector
        ListView<String> fontsListView = new ListView<>(FXCollections.observableList(Font.getFamilies()));
        MultipleSelectionModel<String> fontsSelModel = fontsListView.getSelectionModel();
        // Selecting a name that is not in the list selects nothing, for example when the fallback
        // font name is not among the platform families. The check below then picks the first
        // family.
        fontsSelModel.select(config.getSelectedFontName());
        if (fontsSelModel.getSelectedItem() == null) {
            fontsSelModel.selectFirst();
        }
        // Each family name is drawn in its own font, so the list previews the fonts.
        fontsListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(@Nullable String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setFont(Font.font(item));
                }
            }
        });
        Label fontsLabel = new Label(CharsThema.I18N.getString("config.fonts-label.text"));
        VBox fontsBox = new VBox();
        fontsBox.getChildren().addAll(fontsLabel, fontsListView);
        fontsBox.getStyleClass().addAll("fonts-box");
        VBox.setVgrow(fontsListView, Priority.ALWAYS);
        view.setLeft(fontsBox);

        // Build codepoint selector
        List<String> codepointsList = practice.getCodepoints().stream().map(Character::toString).toList();
        ListView<String> codepointsListView = new ListView<>(FXCollections.observableList(codepointsList));
        MultipleSelectionModel<String> codepointsSelModel = codepointsListView.getSelectionModel();
        codepointsSelModel.setSelectionMode(SelectionMode.MULTIPLE);
        // Preselects each character the config lets through. With an empty saved selection, every
        // row is selected.
        for (int i = 0; i < codepointsListView.getItems().size(); ++i) {
            // To simplify selected codepoint decoding, only the codepoint at position 0 is used.
            // Thus extendable to non BMP characters.
            if (config.selectedCodepoint(codepointsListView.getItems().get(i).codePointAt(0))) {
                codepointsSelModel.selectIndices(i);
            }
        }
        // Falls back to selecting every row if the loop selected none.
        if (codepointsSelModel.getSelectedItem() == null) {
            codepointsSelModel.selectAll();
        }
        Label charsLabel = new Label(CharsThema.I18N.getString("config.chars-label.text"));
        VBox charsBox = new VBox();
        charsBox.getChildren().addAll(charsLabel, codepointsListView);
        charsBox.getStyleClass().addAll("chars-box");
        VBox.setVgrow(codepointsListView, Priority.ALWAYS);
        view.setRight(charsBox);

        // configure OkButton
        okButton.disableProperty().bind(
            fontsSelModel.selectedItemProperty().isNull()
                .or(codepointsSelModel.selectedItemProperty().isNull()));
        okButton.setOnAction(event -> {
            String newFontName = fontsSelModel.getSelectedItem();
            LOGGER.info("new fontName \"{}\"", newFontName);
            // Reverses the codepoint-to-string mapping used to fill the list, taking the first
            // codepoint of each selected row.
            Set<Integer> newCodepoints = codepointsSelModel.getSelectedItems().stream()
                .map(s -> s.codePointAt(0))
                .collect(Collectors.toSet());
            LOGGER.info("new codepoints \"{}\"", newCodepoints);
            // The saved set is not checked here; the next deserialize intersects it with the
            // practice's codepoints.
            environment.saveConfig(new CharsConfig(newFontName, newCodepoints).serialize());
        });
        LOGGER.trace("exiting CharsConfigController");
    }

    @Override
    public Parent getView() {
        return view;
    }
}
