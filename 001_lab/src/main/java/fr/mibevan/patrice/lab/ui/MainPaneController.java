/*
 * Builds the main window content and runs game sessions. The top holds the menu bar and the
 * message history, the left holds the buttons and the actors pane, and the centre holds the lab
 * pane. idleProperty is true while no game is active. It enables and disables the start and stop
 * controls and is shared with the stage and preferences controllers. Start creates a GameSession,
 * and the session's state changes swap the lab pane's centre: the progress bar while preparing,
 * then the game view, then empty again. As IGui, the class gives the session its cell displayer,
 * message sink, progress property and focus property.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.game.ColoredMessageConsumer;
import fr.mibevan.patrice.lab.game.GameSession;
import fr.mibevan.patrice.lab.game.GameState;
import fr.mibevan.patrice.lab.game.ICellDisplayer;
import fr.mibevan.patrice.lab.game.IGui;
import fr.mibevan.patrice.lab.game.LabGeometry;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Dimension2D;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * MainPane controller. The view is contained in the primary stage of the scene.
 */
class MainPaneController implements IGui {
    private static final Logger LOGGER = LogManager.getLogger(MainPaneController.class);
    private static final String NODE_PRIMARY_STAGE = "primaryStage";
    /**
     * The transparent border keeps the lab pane's border width the same whether focused or not, so
     * focus changes only alter the colour and not the layout.
     */
    private static final Border BORDER_WITHOUT_FOCUS = new Border(new BorderStroke(Color.TRANSPARENT,
            BorderStrokeStyle.SOLID, null, null));
    private static final Border BORDER_WITH_FOCUS = new Border(new BorderStroke(Color.rgb(3, 158, 211),
            BorderStrokeStyle.SOLID, null, null));
    private final Context context;
    private final PrimaryStageController primaryStageController;
    private final ActorsPaneController actorsPaneController;
    private final HistoryController history = new HistoryController();
    private final BorderPane view = new BorderPane();
    private final BorderPane labPane = new BorderPane();
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * Shared with PrimaryStageController and PrefsController, so those controllers see when a game
     * starts and ends.
     */
    private final BooleanProperty idleProperty = new SimpleBooleanProperty(true);
    /**
     * Both fields are null whenever no game is active. They are set in onStartStop and cleared in
     * resetStateOnIdle.
     */
    private GamePaneController gamePane;
    private GameSession gameSession;

    MainPaneController(Context context) {
        LOGGER.trace("entering MainPaneController");
        this.context = context;
        this.primaryStageController = new PrimaryStageController(context.getPrimaryStage(), context.getPrefs().node(NODE_PRIMARY_STAGE), idleProperty, labPane);
        this.actorsPaneController = new ActorsPaneController(context.getConfig().getActorsConfig(),
                context.getImageManager());
        // Closing the window goes through onExit, so a running game is interrupted and the stage
        // preferences are saved, just as with the Exit menu item.
        context.getPrimaryStage().setOnCloseRequest((WindowEvent event) -> onExit());
        createView();
        LOGGER.trace("exiting MainPaneController");
    }

    private void createView() {
        view.getStyleClass().addAll("border-pane", "lab-primary-stage-content");
        view.setCenter(labPane);
        labPane.getStyleClass().addAll("border-pane", "lab-pane");
        // The lab pane must be able to take focus, otherwise it would never receive the key events
        // handled in onKeyPressed.
        labPane.setFocusTraversable(true);
        labPane.setBorder(BORDER_WITHOUT_FOCUS);
        // Losing focus dims the lab to half opacity and shows the pause indicator in the history;
        // regaining focus reverses both.
        labPane.focusedProperty().addListener((Observable observable) -> {
            if (labPane.isFocused()) {
                labPane.setBorder(BORDER_WITH_FOCUS);
                labPane.setOpacity(1.0);
                history.showPause(false);
            } else {
                labPane.setBorder(BORDER_WITHOUT_FOCUS);
                labPane.setOpacity(0.5);
                history.showPause(true);
            }
        });
        labPane.setOnKeyPressed(this::onKeyPressed);

        Menu menuGame = new Menu(Resources.I18N.getString("lab.menu.game.label"));
        Menu menuOptions = new Menu(Resources.I18N.getString("lab.menu.options.label"));
        Menu menuHelp = new Menu(Resources.I18N.getString("lab.menu.help.label"));
        MenuBar menuBar = new MenuBar(menuGame, menuOptions, menuHelp);

        GridPane topPane = new GridPane();
        topPane.add(menuBar, 0, 0);
        topPane.add(history.getView(), 1, 0);
        // -1 is Region.USE_COMPUTED_SIZE, so the menu column takes its natural width. The history
        // column is at least 200 wide and can grow without limit.
        ColumnConstraints column1 = new ColumnConstraints(-1);
        ColumnConstraints column2 = new ColumnConstraints(200, -1, Double.MAX_VALUE);
        topPane.getColumnConstraints().addAll(column1, column2);
        view.setTop(topPane);

        MenuItem menuItemStart = new MenuItem(Resources.I18N.getString("lab.menu-item.start.label"),
                new FontIcon("fa-play:16:BLACK"));
        menuItemStart.setAccelerator(new KeyCodeCombination(KeyCode.F2));
        // Start and Stop share onStartStop, which chooses the action from idleProperty. The
        // bindings below enable Start only when idle and Stop only while a game is active.
        menuItemStart.setOnAction(event -> onStartStop());
        menuItemStart.disableProperty().bind(idleProperty.not());

        MenuItem menuItemStop = new MenuItem(Resources.I18N.getString("lab.menu-item.stop.label"),
                new FontIcon("fa-stop:16:BLACK"));
        menuItemStop.setAccelerator(new KeyCodeCombination(KeyCode.F3));
        menuItemStop.setOnAction(event -> onStartStop());
        menuItemStop.disableProperty().bind(idleProperty);

        MenuItem menuItemExit = new MenuItem(Resources.I18N.getString("lab.menu-item.exit.label"),
                new FontIcon("fa-close:16:BLACK"));
        menuItemExit.setOnAction(event -> onExit());

        menuGame.getItems().addAll(menuItemStart, menuItemStop, menuItemExit);

        PrefsController prefsController = new PrefsController(context, primaryStageController, idleProperty, menuOptions);

        MenuItem menuItemOnlineHelp = new MenuItem(Resources.I18N.getString("lab.menu-item.online-help.label"),
                new FontIcon("fa-question:16:BLACK"));
        menuItemOnlineHelp.setOnAction(event -> openOnlineHelp());

        MenuItem menuItemAbout = new MenuItem(Resources.I18N.getString("lab.menu-item.about.label"), new FontIcon("fa-info:16:BLACK"));
        menuItemAbout.setOnAction(event -> AboutController.showAndWait(context));

        MenuItem menuItemOpenMail = new MenuItem(Resources.I18N.getString("lab.menu-item.open-mail.label"));
        menuItemOpenMail.setOnAction(event -> openMail());

        MenuItem menuItemOpenCache = new MenuItem(Resources.I18N.getString("lab.menu-item.open-cache.label"));
        menuItemOpenCache.setOnAction(event -> openFolder(context.getCachePath()));

        MenuItem menuItemOpenConfig = new MenuItem(Resources.I18N.getString("lab.menu-item.open-config.label"));
        menuItemOpenConfig.setOnAction(event -> openFolder(context.getConfigPath()));

        MenuItem menuItemOpenJar = new MenuItem(Resources.I18N.getString("lab.menu-item.open-jar.label"));
        menuItemOpenJar.setOnAction(event -> openFolder(context.getJarPath()));

        Menu menuMoreHelp = new Menu(Resources.I18N.getString("lab.menu.more-help.label"), null, menuItemOpenMail, menuItemOpenCache,
                menuItemOpenConfig, menuItemOpenJar);
        menuHelp.getItems().addAll(menuItemOnlineHelp, menuItemAbout, menuMoreHelp);

        Button startStopButton = new Button("");
        Tooltip startTooltip = new Tooltip(Resources.I18N.getString("lab.menu-item.start.tooltip"));
        Tooltip stopTooltip = new Tooltip(Resources.I18N.getString("lab.menu-item.stop.tooltip"));
        FontIcon startGraphic = new FontIcon("fa-play:32:BLACK");
        FontIcon stopGraphic = new FontIcon("fa-stop:32:BLACK");
        // The single button shows a play icon and start tooltip when idle, and a stop icon and
        // stop tooltip otherwise. It follows idleProperty through the bindings.
        startStopButton.graphicProperty()
                .bind(Bindings.createObjectBinding(() -> idleProperty.get() ? startGraphic : stopGraphic, idleProperty));
        startStopButton.tooltipProperty()
                .bind(Bindings.createObjectBinding(() -> idleProperty.get() ? startTooltip : stopTooltip, idleProperty));
        startStopButton.setOnAction(event -> onStartStop());

        Button editButton = new Button("", new FontIcon("fa-gear:32:BLACK"));
        editButton.setOnAction(event -> prefsController.edit());
        editButton.setTooltip(new Tooltip(Resources.I18N.getString("lab.menu-item.edit.tooltip")));

        Button onlineHelpButton = new Button("", new FontIcon("fa-question:32:BLACK"));
        onlineHelpButton.setOnAction(event -> openOnlineHelp());
        onlineHelpButton.setTooltip(new Tooltip(Resources.I18N.getString("lab.menu-item.online-help.tooltip")));

        GridPane buttonBar = new GridPane();
        buttonBar.getStyleClass().addAll("grid-pane", "buttons");
        for (Region button : List.of(startStopButton, editButton, onlineHelpButton)) {
            // The current child count is used as the column index, so the three buttons land in
            // columns 0, 1 and 2 of one row.
            buttonBar.add(button, buttonBar.getChildren().size(), 0);
            GridPane.setHgrow(button, Priority.ALWAYS);
        }
        VBox leftPane = new VBox(buttonBar, actorsPaneController.getView());
        VBox.setVgrow(buttonBar, Priority.NEVER);
        // The button row keeps its height and the actors pane takes all remaining vertical space.
        VBox.setVgrow(actorsPaneController.getView(), Priority.ALWAYS);
        view.setLeft(leftPane);
    }

    private void openOnlineHelp() {
        String site = Resources.FIXED.getString("app.site");
        // The help page address is the site value from the fixed resources with the help path
        // appended directly.
        String uri = site + "logiciel/labyrinthe#aide-en-ligne";
        LOGGER.info("Opening web browser with uri {}", uri);
        context.getApplication().getHostServices().showDocument(uri);
    }

    private void openMail() {
        String user = Resources.FIXED.getString("app.email.user");
        String host = Resources.FIXED.getString("app.email.host");
        String version = Resources.FIXED.getString("app.version");
        // Spaces in the subject are written as %20 so that the mailto URI stays valid; the
        // application version ends the subject.
        String uri = "mailto:" + user + "@" + host + "?subject=A%20propos%20de%20Labyrinthe%20version%20" + version;
        LOGGER.info("Opening email dialog with uri {}", uri);
        context.getApplication().getHostServices().showDocument(uri);
    }

    private void openFolder(Path folder) {
        // The folder is turned into a file URI so the host services can open it with the desktop's
        // default handler.
        String uri = folder.toUri().toString();
        LOGGER.info("Opening folder with uri {}", uri);
        context.getApplication().getHostServices().showDocument(uri);
    }

    private void onStartStop() {
        if (idleProperty.get()) {
            Config config = context.getConfig();
            ImageManager imageManager = context.getImageManager();
            // Counts only actors that have a play command, grouped by actor type. For example, two
            // kids with commands and one monster without one give kidCount 2 and monsterCount 0. A
            // type with no counted actor is missing from the map and is treated as 0.
            Map<ActorType, Long> countsByType = StreamSupport.stream(config.getActorsConfig().spliterator(), false)
                    .filter((ActorConfig ac) -> ac.getPlayCommand() != PlayCommand.NO_PLAY_COMMAND)
                    .collect(Collectors.groupingBy(ActorConfig::getActorType, Collectors.counting()));
            int kidCount = (Optional.ofNullable(countsByType.get(ActorType.KID)).orElse(0L)).intValue();
            int monsterCount = (Optional.ofNullable(countsByType.get(ActorType.MONSTER)).orElse(0L)).intValue();
            // The geometry is built from the lab pane's current size, so the window size at the
            // moment of starting determines the lab layout.
            LabGeometry labGeometry = new LabGeometry(new Dimension2D(labPane.getWidth(), labPane.getHeight()),
                    config.getCoreConfig().getActorSize(), kidCount, monsterCount);
            gamePane = new GamePaneController(labGeometry, config, imageManager);
            // The stage is asked to grow by the difference between the game view's maximum size
            // and the current lab pane size.
            primaryStageController.increaseSize(gamePane.getView().getMaxWidth() - labPane.getWidth(),
                    gamePane.getView().getMaxHeight() - labPane.getHeight());
            gameSession = new GameSession(config, labGeometry, this);
            // The listener must be attached before startPreparation, so that the first state
            // change reaches onPreparing. States other than the three listed are ignored.
            gameSession.gameStateProperty().addListener((Observable observable) -> {
                switch (gameSession.gameStateProperty().get()) {
                    case IDLE -> onIdle();
                    case PREPARING -> onPreparing();
                    case RUNNING -> onRunning();
                    default -> {
                    }
                }
            });
            gameSession.startPreparation();
        } else {
            // While a game is active, the button only interrupts the session. Clearing the game
            // state is left to the listener once the session reports IDLE.
            gameSession.interruptGame();
        }
    }

    private void onKeyPressed(KeyEvent evt) {
        // Outside the RUNNING state, only SPACE is handled and it acts like the start/stop button.
        // For example, SPACE while PREPARING interrupts the game, because idleProperty is then
        // false.
        if (gameSession == null || gameSession.gameStateProperty().get() != GameState.RUNNING) {
            if (evt.getCode() == KeyCode.SPACE) {
                onStartStop();
            }
        } else if (labPane.isFocused()) {
            gameSession.keyPressed(evt);
        }
    }

    /**
     * The game is interrupted before the preferences are stored and the platform exits.
     */
    private void onExit() {
        if (gameSession != null) {
            gameSession.interruptGame();
        }
        primaryStageController.storeIntoPrefs();
        Platform.exit();
    }

    private void onIdle() {
        // If the game ended with a message, the message is added to the history and shown in an
        // alert. The reset is delayed until the alert is hidden, so the final board stays visible
        // behind it. With no message, the state is reset at once.
        if (gameSession != null && gameSession.getEndGameMessage() != null) {
            GameSession.EndGameMessage msg = gameSession.getEndGameMessage();
            history.addI18NMessage(msg.color(), msg.formatId(), msg.params());
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(Resources.I18N.getString("game.endGameMessage.title"));
            alert.initOwner(getView().getScene().getWindow());
            alert.setHeaderText(null);
            // The localized pattern named by formatId is filled with the message parameters
            // through MessageFormat.
            alert.setContentText(MessageFormat.format(Resources.I18N.getString(msg.formatId()), msg.params()));
            alert.setGraphic(new ImageView(context.getImageManager().getImage32(msg.imageName())));
            alert.setOnHidden(event -> resetStateOnIdle());
            // show() does not block, so this listener returns right away and the reset runs from
            // the alert's hidden handler.
            alert.show();
        } else {
            resetStateOnIdle();
        }
    }

    /**
     * After this runs, getCellDisplayer returns null and onKeyPressed treats SPACE as a start
     * request again.
     */
    private void resetStateOnIdle() {
        actorsPaneController.finish();
        labPane.setCenter(null);
        progressBar.setProgress(0.0);
        idleProperty.set(true);
        gamePane = null;
        gameSession = null;
    }

    private void onPreparing() {
        idleProperty.set(false);
        // Messages from the previous game are cleared when a new one starts preparing.
        history.clear();
        // The progress bar shown here is the one exposed through labProgressProperty, so the
        // session's progress updates appear in it.
        labPane.setCenter(progressBar);
    }

    private void onRunning() {
        actorsPaneController.reinit(gameSession.getActors());
        labPane.setCenter(gamePane.getView());
        // Focus is requested so that key presses reach the session at once, and so that the focus
        // listener restores full opacity.
        labPane.requestFocus();
    }

    Parent getView() {
        return view;
    }

    @Override
    public ICellDisplayer getCellDisplayer() {
        return gamePane;
    }

    @Override
    public ColoredMessageConsumer getMessageDisplayer() {
        return history;
    }

    @Override
    public DoubleProperty labProgressProperty() {
        // Gives the session direct access to the progress bar's value, which is reset to 0 in
        // resetStateOnIdle.
        return progressBar.progressProperty();
    }

    @Override
    public ReadOnlyBooleanProperty labFocusedProperty() {
        return labPane.focusedProperty();
    }
}
