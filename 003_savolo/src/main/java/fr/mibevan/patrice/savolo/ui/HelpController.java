/*
 * Shows a non-modal, resizable Help dialog pairing a navigation tree with a WebView. Focusing a
 * tree item loads its URL, and back and forward buttons step through the WebEngine history,
 * enabled from its current index. Help pages send requests back through JavaScript alerts, which
 * handleAlert maps to a mail link or to opening one of the Context folders through the host
 * services.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.biz.HelpTreeLoader;

import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The Help controller.
 */
final class HelpController {
    private static final Logger LOGGER = LogManager.getLogger(HelpController.class);
    private final Dialog<Void> view;
    /**
     * Kept for the alert handlers, which run after construction and need the folder paths and the
     * application host services.
     */
    private final Context context;

    /**
     * Show the Help dialog and wait until it is closed.
     *
     * @param owner   the parent window
     * @param context the Context
     */
    static void showAndWait(Window owner, Context context) {
        HelpController controller = new HelpController(owner, context);
        controller.getView().showAndWait();
    }

    /**
     * Constructor.
     *
     * @param owner   the parent window
     * @param context the Context
     */
    private HelpController(Window owner, Context context) {

        this.context = context;

        view = new Dialog<>();
        view.setTitle(Resources.I18N.getString("help.title"));
        view.initOwner(owner);
        // With no modality the main window stays usable while help is open.
        view.initModality(Modality.NONE);
        view.setResizable(true);
        view.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        view.getDialogPane().getStyleClass().add("help");

        var dialogPane = new BorderPane();
        view.getDialogPane().setContent(dialogPane);

        var webView = new WebView();
        dialogPane.setCenter(webView);
        var webEngine = webView.getEngine();
        var history = webEngine.getHistory();
        // A JavaScript alert from a help page acts as a command here instead of a popup; its text
        // selects the action.
        webEngine.setOnAlert(event -> handleAlert(event.getData()));
        webEngine.setOnError(event -> LOGGER.error("html page error {}", event));
        webEngine.getLoadWorker().exceptionProperty().addListener((observable, oldValue, newValue) -> {
            // Load failures are only logged; null values of the property are skipped.
            if (newValue != null) {
                LOGGER.error("WebEngine exception !", newValue);
            }
        });

        var leftPane = new BorderPane();
        dialogPane.setLeft(leftPane);

        var backwardButton = new Button("", new FontIcon("fa-arrow-left"));
        backwardButton.setTooltip(new Tooltip(Resources.I18N.getString("help.button.backward.tooltip")));
        backwardButton.setOnAction(event -> history.go(-1));
        // Both buttons start disabled; the history listener below enables each once there is an
        // entry to move to.
        backwardButton.setDisable(true);
        HBox.setHgrow(backwardButton, Priority.ALWAYS);

        var forwardButton = new Button("", new FontIcon("fa-arrow-right"));
        forwardButton.setContentDisplay(ContentDisplay.RIGHT);
        forwardButton.setTooltip(new Tooltip(Resources.I18N.getString("help.button.forward.tooltip")));
        forwardButton.setOnAction(event -> history.go(1));
        forwardButton.setDisable(true);
        HBox.setHgrow(forwardButton, Priority.ALWAYS);

        var historyButtonPane = new HBox(backwardButton, forwardButton);
        historyButtonPane.getStyleClass().addAll("hbox", "help-history");
        leftPane.setTop(historyButtonPane);

        // The tree description is read from a resource beside this class; each node's HelpItem
        // carries the URL shown for it.
        var treeView = new TreeView<>(HelpTreeLoader.load(this.getClass(), "data/helptree.txt"));
        leftPane.setCenter(treeView);

        treeView.getFocusModel().focusedItemProperty().addListener((observable -> {
            TreeItem<HelpTreeLoader.HelpItem> n = treeView.getFocusModel().getFocusedItem();
            // A null focus leaves the current page displayed.
            if (n != null) {
                webEngine.load(n.getValue().urlString());
            }
        }));

        treeView.getRoot().setExpanded(true);

        history.currentIndexProperty().addListener(observable -> {
            // Example: with three entries at index 1 both buttons are enabled; at index 2 forward
            // is disabled, and at index 0 back is disabled.
            backwardButton.setDisable(history.getCurrentIndex() <= 0);
            forwardButton.setDisable(history.getCurrentIndex() >= history.getEntries().size() - 1);
        });

        // The root page is loaded directly, since no focus change has yet fired the listener to
        // load it.
        webEngine.load(treeView.getRoot().getValue().urlString());
    }

    private Dialog<Void> getView() {
        return view;
    }

    private void handleAlert(String message) {
        switch (message) {
            case "mail" -> openMail();
            case "cacheDir" -> openFolder(context.getCachePath());
            case "configDir" -> openFolder(context.getConfigPath());
            case "jarDir" -> openFolder(context.getJarPath());
            // Any other alert text is logged as a warning and otherwise ignored.
            default -> LOGGER.warn("Unsupported alert message {}", message);
        }
    }

    private void openFolder(Path folder) {
        // A file URI lets the host services pass the folder to the desktop's file browser.
        String uri = folder.toUri().toString();
        LOGGER.info("Opening folder with uri {}", uri);
        context.getApplication().getHostServices().showDocument(uri);
    }

    private void openMail() {
        var user = Resources.FIXED.getString("app.email.user");
        var host = Resources.FIXED.getString("app.email.host");
        // The address is assembled from two fixed resource parts; the subject is already
        // percent-encoded, with spaces written as %20.
        var uri = "mailto:" + user + "@" + host + "?subject=A%20propos%20de%20Savolo";
        LOGGER.info("Sending mail with uri {}", uri);
        context.getApplication().getHostServices().showDocument(uri);
    }
}
