/*
 * Builds the content of the main window as a BorderPane with a menu bar on top, a button bar at
 * the bottom, theme and practice lists on the left, and a help area in the centre. Selecting a
 * theme refills the practice list and loads that theme's help into the centre. The selected
 * practice is the shared state that the configure, learn and play actions read, and those actions
 * are disabled while nothing is selected. Each action opens a dialog through a static showAndWait
 * on another controller, passing the window of the scene that holds the view as owner.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.Thema;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * This class is in charge of building the main application window and of
 * managing the user interaction with it.
 *
 */
class MainPaneController {

    private static final Logger LOGGER = LogManager.getLogger(MainPaneController.class);

    /**
     * Root node handed out by getView, with every node built in the constructor placed under it.
     * Handlers reach the owner window through view.getScene(), which is null until this pane has
     * been put into a scene, so actions must not fire before then.
     */
    private final BorderPane view = new BorderPane();

    /**
     * Builds the whole widget tree and wires every handler once. The context supplies the themes
     * and the stores, and it is passed on to each dialog.
     */
    MainPaneController(Context context) {
        LOGGER.trace("entering {}", MainPaneController.class.getSimpleName());

        view.getStyleClass().addAll("savolo-primary-stage-content");

        Menu fileMenu = new Menu(Resources.I18N.getString("main-pane.menu.file.label"));
        Menu practicesMenu = new Menu(Resources.I18N.getString("main-pane.menu.practices.label"));
        Menu helpMenu = new Menu(Resources.I18N.getString("main-pane.menu.help.label"));
        MenuBar menuBar = new MenuBar(fileMenu, practicesMenu, helpMenu);
        view.setTop(menuBar);

        MenuItem soundMenuItem = new MenuItem();
        // Sound flag held by the stores, so toggling it here changes the value that anything else
        // bound to the store property sees.
        BooleanProperty soundEnabledProp = context.getStores().soundEnabledProperty();
        // The label names the action a click will perform: while sound is enabled it shows the
        // sound-off label. Because the text is bound, it also follows changes to the flag made
        // elsewhere.
        soundMenuItem.textProperty().bind(Bindings.createStringBinding(//
                () -> Resources.I18N.getString(soundEnabledProp.get() ? "main-pane.menu-item.sound-off.label" : "main-pane.menu-item.sound-on.label")//
                , soundEnabledProp//
        ));
        // The icon follows the flag in the same way, with a new FontIcon created on each change of
        // the property.
        soundMenuItem.graphicProperty().bind(Bindings.createObjectBinding(//
                () -> new FontIcon(soundEnabledProp.get() ? "fa-volume-off:16:BLACK" : "fa-volume-up:16:BLACK")//
                , soundEnabledProp//
        ));
        // Only flips the flag; the text and icon bindings above update the item.
        soundMenuItem.setOnAction(event -> soundEnabledProp.set(!soundEnabledProp.get()));
        MenuItem exitMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.exit.label"), new FontIcon("fa-close:16:BLACK"));
        exitMenuItem.setOnAction(event -> Platform.exit());
        fileMenu.getItems().addAll(soundMenuItem, exitMenuItem);

        MenuItem configureMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.configure.label"), new FontIcon("fa-gear:16:BLACK"));
        MenuItem learnMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.learn.label"), new FontIcon("fa-book:16:BLACK"));
        // Learn, play and results get F2 to F4 accelerators, and help gets F1; configure has none.
        learnMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.F2));
        MenuItem playMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.play.label"), new FontIcon("fa-thermometer-full:16:BLACK"));
        playMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.F3));
        MenuItem resultsMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.results.label"), new FontIcon("fa-graduation-cap:16:BLACK"));
        resultsMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.F4));
        // Results and help do not depend on a selected practice, so unlike configure, learn and
        // play they are never disabled. Note the argument order here (context, window) differs
        // from HelpController's (window, context).
        resultsMenuItem.setOnAction(event -> ResultsController.showAndWait(context, view.getScene().getWindow()));
        practicesMenu.getItems().addAll(configureMenuItem, learnMenuItem, playMenuItem, resultsMenuItem);

        MenuItem helpMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.help.label"), new FontIcon("fa-question:16:BLACK"));
        helpMenuItem.setOnAction(event -> HelpController.showAndWait(view.getScene().getWindow(), context));
        helpMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.F1));
        MenuItem aboutMenuItem = new MenuItem(Resources.I18N.getString("main-pane.menu-item.about.label"), new FontIcon("fa-info:16:BLACK"));
        aboutMenuItem.setOnAction(event -> AboutController.showAndWait(view.getScene().getWindow()));

        helpMenu.getItems().addAll(helpMenuItem, aboutMenuItem);

        // These buttons mirror the practice and help menu items and reuse their label keys.
        // Configure, learn and play get their handlers further down, once the practice selection
        // property is available.
        Button configureButton = new Button(Resources.I18N.getString("main-pane.menu-item.configure.label"), new FontIcon("fa-gear:16:BLACK"));
        configureButton.setTooltip(new Tooltip(Resources.I18N.getString("main-pane.menu-item.configure.tooltip")));
        Button learnButton = new Button(Resources.I18N.getString("main-pane.menu-item.learn.label"), new FontIcon("fa-book:16:BLACK"));
        learnButton.setTooltip(new Tooltip(Resources.I18N.getString("main-pane.menu-item.learn.tooltip")));
        Button playButton = new Button(Resources.I18N.getString("main-pane.menu-item.play.label"), new FontIcon("fa-thermometer-full:16:BLACK"));
        playButton.setTooltip(new Tooltip(Resources.I18N.getString("main-pane.menu-item.play.tooltip")));
        Button resultsButton = new Button(Resources.I18N.getString("main-pane.menu-item.results.label"), new FontIcon("fa-graduation-cap:16:BLACK"));
        resultsButton.setTooltip(new Tooltip(Resources.I18N.getString("main-pane.menu-item.results.tooltip")));
        resultsButton.setOnAction(event -> ResultsController.showAndWait(context, view.getScene().getWindow()));
        Button helpButton = new Button(Resources.I18N.getString("main-pane.menu-item.help.label"), new FontIcon("fa-question:16:BLACK"));
        helpButton.setTooltip(new Tooltip(Resources.I18N.getString("main-pane.menu-item.help.tooltip")));
        helpButton.setOnAction(event -> HelpController.showAndWait(view.getScene().getWindow(), context));

        HBox buttonBar = new HBox();
        buttonBar.getStyleClass().addAll("main-pane-button-bar");
        buttonBar.getChildren().addAll(configureButton, learnButton, playButton, resultsButton, helpButton);
        view.setBottom(buttonBar);

        Label themasLabel = new Label(Resources.I18N.getString("main-pane.themas.title.label"));
        // Filled once from context.getThemas() into a new observable list and not refreshed
        // afterwards.
        ListView<Thema> themasListView = new ListView<>(FXCollections.observableArrayList(context.getThemas()));
        themasListView.getStyleClass().addAll("themas-list-view");

        Label practicesLabel = new Label(Resources.I18N.getString("main-pane.practices.title.label"));
        // Empty until a theme is selected.
        ListView<Practice> practicesListView = new ListView<>();
        practicesListView.getStyleClass().addAll("practices-list-view");

        VBox listViewsBox = new VBox();
        listViewsBox.getStyleClass().addAll("main-pane-list-views");
        listViewsBox.getChildren().addAll(themasLabel, themasListView, practicesLabel, practicesListView);
        // Both lists take a share of any extra vertical space.
        VBox.setVgrow(themasListView, Priority.ALWAYS);
        VBox.setVgrow(practicesListView, Priority.ALWAYS);
        view.setLeft(listViewsBox);

        // Stays empty until the first theme is selected, because showHelp creates its WebView
        // lazily.
        BorderPane centerPane = new BorderPane();
        centerPane.getStyleClass().addAll("main-pane-center-pane");
        view.setCenter(centerPane);

        // A null new value, when the selection is cleared, is ignored, so the previous practices
        // and help stay on screen. Otherwise the practice list gets a fresh list built from the
        // theme's practices.
        themasListView.getSelectionModel().selectedItemProperty().addListener((obs, oldThema, newThema) -> {
            if (newThema != null) {
                practicesListView.setItems(FXCollections.observableArrayList(newThema.getPractices()));
                showHelp(centerPane, newThema.getHelpContent());
            }
        });
        // Single source of the selected practice, read by the three handlers and by all six
        // disable bindings below.
        ReadOnlyObjectProperty<Practice> practiceProp = practicesListView.getSelectionModel().selectedItemProperty();

        // The null check is a second guard behind the disable bindings, so the dialog only opens
        // with a real practice.
        final EventHandler<ActionEvent> onConfigure = event -> {
            Practice practice = practiceProp.get();
            if (practice != null) {
                ConfigController.showAndWait(view.getScene().getWindow(), context, practice);
            }
        };
        configureMenuItem.setOnAction(onConfigure);
        // The item is disabled exactly while no practice is selected; the same binding is repeated
        // for each item and button below.
        configureMenuItem.disableProperty().bind(practiceProp.isNull());
        configureButton.setOnAction(onConfigure);
        configureButton.disableProperty().bind(practiceProp.isNull());

        final EventHandler<ActionEvent> onLearn = event -> {
            Practice practice = practiceProp.get();
            if (practice != null) {
                LearnController.showAndWait(view.getScene().getWindow(), context, practice);
            }
        };
        learnMenuItem.setOnAction(onLearn);
        learnMenuItem.disableProperty().bind(practiceProp.isNull());
        learnButton.setOnAction(onLearn);
        learnButton.disableProperty().bind(practiceProp.isNull());

        final EventHandler<ActionEvent> onPlay = event -> {
            Practice practice = practiceProp.get();
            if (practice != null) {
                PlayController.showAndWait(view.getScene().getWindow(), context, practice);
            }
        };
        playMenuItem.setOnAction(onPlay);
        playMenuItem.disableProperty().bind(practiceProp.isNull());
        playButton.setOnAction(onPlay);
        playButton.disableProperty().bind(practiceProp.isNull());

        LOGGER.trace("exiting {}", MainPaneController.class.getSimpleName());
    }

    /**
     * Creates the WebView on the first call and reuses it afterwards. If the centre ever holds
     * some other node, the instanceof check skips loading. loadContent renders the string as HTML.
     */
    private static void showHelp(BorderPane centerPane, String content) {
        if (centerPane.getCenter() == null) {
            centerPane.setCenter(new WebView());
        }
        if (centerPane.getCenter() instanceof WebView webView) {
            webView.getEngine().loadContent(content);
        }
    }


    Parent getView() {
        return view;
    }

}
