package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.lab.config.KeyCodesConfig;

import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.stage.Modality;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controleur des options.
 * Cette fenêtre est partagée entre la configuration globale du jeu, la configuration des acteurs,
 * la configuration des jeux de touches manuels et celle des déplacements.
 * La présentation est assurée par des onglets (TabPane), à raison d'un par grande zone de configuration.
 * Chaque onglet possède son propre controleur de configuration.
 * Les jeux de touches sont édités sur une copie de la configuration actuelle.
 * On mémorise l'onglet affiché lors de la sortie pour l'ouvrir à la prochaine ouverture.
 * La config est sauvée si l'utilisateur sort de la modale via OK.
 */
final class OptionsController {
    private static final Logger LOGGER = LogManager.getLogger(OptionsController.class);
    /**
     * Nom de noeud contenant l'indice du tab sélectionné qui doit être sauvegardé pérénement.
     */
    private static final String NODE_OPTIONS_STAGE = "optionsStage";
    /**
     * Clé de l'indice du tab sélectionné dans le node {@link #NODE_OPTIONS_STAGE}.
     */
    private static final String PROP_SELECTED_TAB = "selectedTab";
    /**
     * Le contexte de l'application.
     */
    private final Context context;
    /**
     * La vue retournée par {@link #getView()}.
     * Un dialogue contenant une TabPane, que l'on affiche modalement dans {@link #showAndWait(Context, boolean)}.
     */
    private final Dialog<Config> dialog = new Dialog<>();
    /**
     * Copie modifiable de la configuration des touches.
     */
    private final KeyCodesConfig keyCodesConfig;
    /**
     * Indique si une partie est démarrée ou non.
     */
    private final boolean isIdle;

    /**
     * Appel au controleur d'options.
     */
    static void showAndWait(Context context, boolean isIdle) {
        // Blocks until the dialog is closed. The Config result is not used here.
        OptionsController controller = new OptionsController(context, isIdle);
        controller.getView().showAndWait();
    }

    /**
     * Construction du controleur de la modale d'options.
     * @param context Le contexte de l'application
     * @param isIdle Indique si une éventuelle partie est démarrée ou non.
     */
    private OptionsController(Context context, boolean isIdle) {
        this.context = context;
        this.isIdle = isIdle;
        // The actors and commands tabs edit this copy. Cancel discards it, and OK installs it into
        // the actors configuration.
        keyCodesConfig = new KeyCodesConfig(this.context.getConfig().getActorsConfig().getKeyCodesConfig());
        createView();
    }

    /**
     * Crétion de la vue.
     */
    private void createView() {
        dialog.setTitle(Resources.I18N.getString("options.title"));
        dialog.initOwner(context.getPrimaryStage());
        // Blocks input to the primary stage only, while the dialog is open.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setResizable(false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        OptionsCoreController coreController = new OptionsCoreController(context, context.getConfig().getCoreConfig());
        Tab coreTab = new Tab();
        coreTab.setText(Resources.I18N.getString("options.tab.core.title"));
        coreTab.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.core.tooltip")));
        coreTab.setContent(coreController.getView());

        OptionsCommandController commandsController = new OptionsCommandController(keyCodesConfig);
        Tab commandsTab = new Tab();
        commandsTab.setText(Resources.I18N.getString("options.tab.commands.title"));
        commandsTab.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.commands.tooltip")));
        commandsTab.setContent(commandsController.getView());

        OptionsActorsController actorsController = new OptionsActorsController(context, isIdle, keyCodesConfig);
        Tab actorsTab = new Tab();
        actorsTab.setText(Resources.I18N.getString("options.tab.actors.title"));
        actorsTab.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.actors.tooltip")));
        actorsTab.setContent(actorsController.getView());

        OptionsMoveController moveController = new OptionsMoveController(context, context.getConfig().getActorsConfig());
        Tab moveTab = new Tab();
        moveTab.setText(Resources.I18N.getString("options.tab.move.title"));
        moveTab.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.move.tooltip")));
        moveTab.setContent(moveController.getView());

        // The tab order (core, actors, commands, move) differs from the creation order. The saved
        // selected index refers to this tab order.
        TabPane tabPane = new TabPane(coreTab, actorsTab, commandsTab, moveTab);
        tabPane.getStyleClass().add("options");
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE); // Pas question de fermer un tab !
        dialog.getDialogPane().setContent(tabPane);

        // Positionnement spontané sur le tab sélectionnée la dernière fois. Cette information est stockée dans le noeud dont le nom est NODE_OPTIONS_STAGE
        Preferences optionsPrefs = context.getPrefs().node(NODE_OPTIONS_STAGE);
        // Index 0, the core tab, is used when nothing has been saved yet.
        tabPane.getSelectionModel().select(optionsPrefs.getInt(PROP_SELECTED_TAB, 0));

        // OK stays disabled while the key copy is invalid as a whole, so an invalid key set can
        // never be installed or saved.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(keyCodesConfig.globalInvalidProperty());

        // Gestion de l'interprétation du bouton cliqué par l'utilisateur pour cloturer la modale
        dialog.setResultConverter(dialogButton -> {
            Config result = context.getConfig(); // Le résultat est null si l'utilisateur n'a pas cliqué sur le bouton OK
            if (dialogButton == ButtonType.OK) {
                LOGGER.trace("Exit with OK");
                // The order matters: every controller writes into the configuration and the key
                // copy is installed before save, otherwise the saved preferences would miss those
                // edits.
                coreController.onOK();
                actorsController.onOK();
                context.getConfig().getActorsConfig().setKeyCodesConfig(keyCodesConfig); // C'est keyCodesConfig qui porte les modifications actuelles.
                moveController.onOK();
                context.getConfig().save(context.getPrefs());
                // Image changes are kept only after the configuration has been saved.
                context.getImageManager().getImageStore().flush(true); // Sauvegarde pérénne des images des acteurs
            } else {
                LOGGER.trace("Exit with Cancel");
                context.getImageManager().getImageStore().flush(false); // Abandon de la modification pérénne des images des acteurs
                result = null;
            }
            // The selected tab is stored whichever button closed the dialog.
            optionsPrefs.putInt(PROP_SELECTED_TAB, tabPane.getSelectionModel().getSelectedIndex());
            return result;
        });
    }

    Dialog<Config> getView() {
        return dialog;
    }
}
