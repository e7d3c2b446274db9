/*
 * Adds four items to the options menu and runs the dialogs behind them: editing options, saving
 * the current preferences under a name, restoring a save or the initial state, and removing saves.
 * Saves are stored by a PrefsSaves rooted at a saves folder under the config path, and its
 * observable name list also enables or disables the remove item. Saving first asks the primary
 * stage controller to store into the preferences, then exports them. Restoring imports into the
 * preferences, reloads the config from them, and then has the stage controller restore from them.
 * A failure in saving or restoring is shown to the user in a warning alert.
 */
package fr.mibevan.patrice.lab.ui;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

final class PrefsController {
    private final Context context;
    private final PrimaryStageController primaryStageController;
    /**
     * Shared idle flag: restore is enabled only while it is true, and edit passes its current
     * value on.
     */
    private final BooleanProperty idleProperty;
    private final PrefsSaves prefsSaves;

    PrefsController(Context context, PrimaryStageController primaryStageController, BooleanProperty idleProperty, Menu menuOptions) {
        this.context = context;
        this.primaryStageController = primaryStageController;
        this.idleProperty = idleProperty;
        this.prefsSaves = new PrefsSaves(context.getConfigPath().resolve("saves"));
        menuOptions.getItems().addAll(createView());
    }

    private List<MenuItem> createView() {

        MenuItem menuItemEdit = new MenuItem(Resources.I18N.getString("lab.menu-item.edit.label"), new FontIcon("fa-gear"));
        menuItemEdit.setOnAction(event -> edit());
        // F4 opens the options editor from the keyboard.
        menuItemEdit.setAccelerator(new KeyCodeCombination(KeyCode.F4));

        MenuItem menuItemSave = new MenuItem(Resources.I18N.getString("lab.menu-item.save.label"), new FontIcon("fa-upload"));
        menuItemSave.setOnAction(event -> save());

        MenuItem menuItemRestore = new MenuItem(Resources.I18N.getString("lab.menu-item.restore.label"), new FontIcon("fa-download"));
        menuItemRestore.setOnAction(event -> restore());
        // Because this is a binding, restore becomes unavailable whenever idleProperty turns false
        // and available again when it turns true.
        menuItemRestore.disableProperty().bind(idleProperty.not());

        MenuItem menuItemRemove = new MenuItem(Resources.I18N.getString("lab.menu-item.remove.label"), new FontIcon("fa-remove"));
        // Remove stays disabled while no save name is listed, and becomes enabled as soon as a
        // save is added.
        menuItemRemove.disableProperty().bind(prefsSaves.namesProperty().emptyProperty());
        menuItemRemove.setOnAction(event -> delete());

        return List.of(menuItemEdit, menuItemSave, menuItemRestore, menuItemRemove);
    }

    void edit() {
        OptionsController.showAndWait(context, idleProperty.get());
    }

    private void save() {
        // Builds the default name from the current time without fractional seconds, turning every
        // character other than a digit or hyphen into a hyphen, so the separators between date and
        // time and between time fields all become hyphens.
        TextInputDialog dialog = new TextInputDialog(LocalDateTime.now().withNano(0).toString().replaceAll("[^0-9-]", "-"));
        dialog.initOwner(context.getPrimaryStage());
        dialog.setTitle(Resources.I18N.getString("prefs.save.title"));
        dialog.setHeaderText(null);
        dialog.setContentText(Resources.I18N.getString("prefs.save.message"));

        // The binding reevaluates isAvailableName on every edit of the text, so OK stays disabled
        // for blank, taken or unusable names.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
                Bindings.createBooleanBinding(() -> !prefsSaves.isAvailableName(dialog.getEditor().getText()), dialog.getEditor().textProperty()));

        dialog.showAndWait().ifPresent(name -> {
            try {
                // Runs before the export, so whatever it writes into the preferences becomes part
                // of the save.
                primaryStageController.storeIntoPrefs();
                prefsSaves.save(name, context.getPrefs());
            } catch (BackingStoreException | IOException e) {
                showWarning(context.getPrimaryStage(), Resources.I18N.getString("prefs.save.error"));
            }
        });

    }

    private void restore() {
        List<String> names = new ArrayList<>();
        // A localized entry for the initial state comes first and is preselected, ahead of the
        // save names.
        names.add(Resources.I18N.getString("prefs.restore.initial.name"));
        names.addAll(prefsSaves.namesProperty().get());

        ChoiceDialog<String> dialog = new ChoiceDialog<>(names.getFirst(), names);
        dialog.initOwner(context.getPrimaryStage());
        dialog.setTitle(Resources.I18N.getString("prefs.restore.title"));
        dialog.setHeaderText(null);
        dialog.setContentText(Resources.I18N.getString("prefs.restore.message"));
        dialog.showAndWait().ifPresent(name -> {
            // Choosing the first entry maps to null, which PrefsSaves.restore treats as clearing
            // the current preferences instead of importing a file.
            String toRestore = names.getFirst().equals(name) ? null : name;
            try {
                prefsSaves.restore(toRestore);
                // The order matters: the config is reloaded only after the preferences hold the
                // restored values, and the stage is restored last.
                context.getConfig().load(context.getPrefs());
                primaryStageController.restoreFromPrefs();
            } catch (IOException | InvalidPreferencesFormatException | BackingStoreException e) {
                showWarning(context.getPrimaryStage(), Resources.I18N.getString("prefs.restore.error"));
            }
        });

    }

    private void delete() {
        List<String> names = new ArrayList<>();
        // The first entry stands for all saves; choosing it cleans the whole saves folder, while
        // any other choice removes that one save.
        names.add(Resources.I18N.getString("prefs.delete.all.name"));
        names.addAll(prefsSaves.namesProperty().get());

        ChoiceDialog<String> dialog = new ChoiceDialog<>(names.getFirst(), names);
        dialog.initOwner(context.getPrimaryStage());
        dialog.setTitle(Resources.I18N.getString("prefs.delete.title"));
        dialog.setHeaderText(null);
        dialog.setContentText(Resources.I18N.getString("prefs.delete.message"));

        dialog.showAndWait().ifPresent(name -> {
            if (names.getFirst().equals(name)) {
                prefsSaves.clean();
            } else {
                prefsSaves.remove(name);
            }
        });
    }

    /**
     * Adds a shared localized hint on a new line after the given text, and makes the alert owned
     * by the stage's window.
     */
    private static void showWarning(Stage stage, String text) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(Resources.I18N.getString("prefs.warning.title"));
        alert.setHeaderText(null);
        alert.setContentText(text + System.lineSeparator() + Resources.I18N.getString("prefs.warning.message"));
        alert.initOwner(stage.getScene().getWindow());
        alert.showAndWait();
    }

}
