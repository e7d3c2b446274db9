/*
 * JavaFX entry point. init configures logging in per-application folders, and start builds a
 * window with a command bar on top, the 3D view (or a fallback label) in the centre, and key help
 * plus an optional position readout at the bottom. The new and same-maze buttons run a GameBuilder
 * on the common ForkJoinPool. On success the Game goes into gameProperty and its world under
 * labRoot. A listener on gameProperty closes whichever game is replaced, and stop clears the
 * property so the last game is closed too. Games read their settings and shared objects back
 * through the package-private getters.
 */
package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.toolkit.AppDirs;
import fr.mibevan.patrice.toolkit.LoggerSetup;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ForkJoinPool;

import javafx.application.Application;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Lab3dApplication extends Application {
    private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.lab3d.ui.i18n");
    private static final ResourceBundle FIXED = ResourceBundle.getBundle("fr.mibevan.patrice.lab3d.ui.fixed");

    private static final int PRIMARY_STAGE_MIN_WIDTH = 640;
    private static final int PRIMARY_STAGE_MIN_HEIGHT = 480;
    /**
     * Same stroke as the focused border but transparent, so gaining focus changes only the colour
     * and not the space the border takes.
     */
    private static final Border BORDER_WITHOUT_FOCUS = new Border(new BorderStroke(Color.TRANSPARENT, BorderStrokeStyle.SOLID, null, null));
    private static final Border BORDER_WITH_FOCUS = new Border(new BorderStroke(Color.rgb(3, 158, 211), BorderStrokeStyle.SOLID, null, null));
    /**
     * computeGPSLabel shows, per axis, root + camera translation × coefficient. With a Z
     * translation of 1000 that is 48.886395 + 1000 × 9e-6 = 48.895395. The -1 on Y flips the sign
     * of the vertical position.
     */
    private static final Point3D GPS_ROOT = new Point3D(2.340555, 40, 48.886395);
    private static final Point3D GPS_COEF = new Point3D(1.2739e-5, -1, 9e-6);
    /**
     * Ordered by quarter turns of the camera angle: index 0 for 0°, 1 for 90°, and so on.
     */
    private static final String[] GPS_DIRECTION_KEYS = new String[]{
            "app.gpsLabel.direction.north",
            "app.gpsLabel.direction.east",
            "app.gpsLabel.direction.south",
            "app.gpsLabel.direction.west"
    };

    /**
     * Assigned in init only after logging is configured, so it cannot be a static field set at
     * class load.
     */
    private Logger logger;
    private final FlowPane commandPane = new FlowPane(5, 5);
    /**
     * Range 2 to 30, initial value 2, step 1.
     */
    private final Spinner<Integer> sizeSpinner = new Spinner<>(2, 30, 2, 1);
    /**
     * Range 0.5 to 10, initial value 3, step 0.5.
     */
    private final Spinner<Double> speedSpinner = new Spinner<>(0.5, 10, 3, 0.5);
    private final CheckBox wallCheckBox = new CheckBox(I18N.getString("app.wallCheckBox.text"));
    private final CheckBox gpsCheckBox = new CheckBox(I18N.getString("app.gpsCheckBox.text"));
    private final Button sameLabButton = new Button(I18N.getString("app.sameLabButton.text"));
    private final CameraMan cameraMan = new CameraMan();
    /**
     * Null until the first successful build, and null again after stop.
     */
    private final ObjectProperty<Game> gameProperty = new SimpleObjectProperty<>();
    private final Group labRoot = new Group();
    /**
     * This label is only shown when 3D is unsupported; otherwise createContent2d replaces it with
     * the 3D view.
     */
    private Node root3d = new Label(I18N.getString("app.no3dLabel.text"));

    public static void main(String[] args) {
        launch(Lab3dApplication.class, args);
    }

    @Override
    public void init() {
        var appDirs = AppDirs.forApp("Example Vendor", "Labyrinthe3D");
        LoggerSetup.configure(appDirs, "log4j.configurationFile", "log4j2.xml");
        logger = LogManager.getLogger(Lab3dApplication.class);
        logger.info("Cache folder is {}", appDirs.getCacheDir());
        logger.info("Config folder is {}", appDirs.getConfigDir());
        logger.info("Jar folder is {}", appDirs.getJarDir());
        // A failure here is only logged and startup goes on.
        try {
            LoggerSetup.createSampleConfigFile(appDirs, getClass().getModule(), "log4j2.xml");
        } catch (IOException exc) {
            logger.error("Couldn't create a sample logger configuration file", exc);
        }
        logger.trace("exiting init");
    }

    @Override
    public void start(Stage primaryStage) {
        logger.trace("entering start");
        primaryStage.setTitle(MessageFormat.format(I18N.getString("app.title.format"),
                FIXED.getString("app.version"), FIXED.getString("app.copyright")));
        primaryStage.setScene(new Scene(createContent2d()));
        // A missing icon resource fails at once with a NullPointerException instead of passing
        // null on.
        primaryStage.getIcons().add(new Image(Objects.requireNonNull(Lab3dApplication.class.getResource("image/icon.png")).toString()));
        primaryStage.setMinWidth(PRIMARY_STAGE_MIN_WIDTH);
        primaryStage.setMinHeight(PRIMARY_STAGE_MIN_HEIGHT);
        primaryStage.show();

        // Closing the replaced game stops its timer. This fires both when a new game is installed
        // and when stop sets null.
        gameProperty.addListener((obs, oldGame, newGame) -> {
            if (oldGame != null) {
                oldGame.close();
            }
        });

        logger.trace("exiting start");

    }

    private Parent createContent2d() {

        // Without 3D support the command bar stays disabled, so no game can ever be started.
        if (Platform.isSupported(ConditionalFeature.SCENE3D)) {
            root3d = createContent3d();
        } else {
            commandPane.setDisable(true);
        }
        BorderPane borderPane = new BorderPane(root3d);

        var keyLabel = new Label(I18N.getString("app.keyHelp.text"));
        var filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);
        var gpsLabel = new Label();
        // Recomputed whenever any camera coordinate or the angle changes.
        gpsLabel.textProperty().bind(Bindings.createStringBinding(
                this::computeGPSLabel,
                cameraMan.getTranslate().xProperty(), cameraMan.getTranslate().yProperty(), cameraMan.getTranslate().zProperty(),
                cameraMan.getRotate().angleProperty()));
        // Only visibility is bound, so the hidden label keeps its place in the HBox.
        gpsLabel.visibleProperty().bind(gpsCheckBox.selectedProperty());
        var bottom = new HBox(keyLabel, filler, gpsLabel);
        borderPane.setBottom(bottom);

        var sizeLabel = new Label(I18N.getString("app.sizeLabel.text"));
        sizeLabel.setLabelFor(sizeSpinner);
        sizeSpinner.setPrefWidth(60);
        sizeSpinner.setTooltip(new Tooltip(I18N.getString("app.sizeSpinner.tooltip")));
        var speedLabel = new Label(I18N.getString("app.speedLabel.text"));
        speedLabel.setLabelFor(speedSpinner);
        speedSpinner.setPrefWidth(60);
        speedSpinner.setTooltip(new Tooltip(I18N.getString("app.speedSpinner.tooltip")));
        wallCheckBox.setTooltip(new Tooltip(I18N.getString("app.wallCheckBox.tooltip")));
        gpsCheckBox.setTooltip(new Tooltip(I18N.getString("app.gpsCheckBox.tooltip")));
        var newLabButton = new Button(I18N.getString("app.newLabButton.text"));
        newLabButton.setTooltip(new Tooltip(I18N.getString("app.newLabButton.tooltip")));
        sameLabButton.setDisable(true);
        sameLabButton.setTooltip(new Tooltip(I18N.getString("app.sameLabButton.tooltip")));

        commandPane.getChildren().addAll(sizeLabel, sizeSpinner, speedLabel, speedSpinner, wallCheckBox, gpsCheckBox, newLabButton, sameLabButton);
        commandPane.setPadding(new Insets(5));
        borderPane.setTop(commandPane);

        sameLabButton.disableProperty().bind(gameProperty.isNull());

        sameLabButton.setOnAction(e -> startGame(false));

        newLabButton.setOnAction(e -> startGame(true));

        return borderPane;
    }

    /**
     * The format receives Z, X, Y, then a direction. The direction index is the angle divided by
     * 90, rounded, then taken modulo 4 with floorMod so negative angles work: -90° gives
     * round(-1.0) = -1, then floorMod(-1, 4) = 3, which is west; 225° gives round(2.5) = 3, also
     * west.
     */
    private String computeGPSLabel() {
        return String.format(I18N.getString("app.gpsLabel.text.format"),
                GPS_ROOT.getZ() + cameraMan.getTranslate().getZ() * GPS_COEF.getZ(),
                GPS_ROOT.getX() + cameraMan.getTranslate().getX() * GPS_COEF.getX(),
                GPS_ROOT.getY() + cameraMan.getTranslate().getY() * GPS_COEF.getY(),
                I18N.getString(GPS_DIRECTION_KEYS[Math.floorMod(Math.round(cameraMan.getRotate().getAngle() / 90.0), 4)])
        );
    }

    /**
     * The previous game stays in gameProperty, and so keeps running, until onLabBuildSucceeded
     * installs the new one.
     */
    private void startGame(boolean newLab) {
        commandPane.setDisable(true);
        root3d.setFocusTraversable(false);
        labRoot.getChildren().clear();
        GameBuilder builder;
        if (newLab) {
            builder = new GameBuilder(this, sizeSpinner.getValue());
        } else {
            // Never null here, because sameLabButton is disabled while gameProperty is null.
            var prevGame = gameProperty.getValue();
            builder = new GameBuilder(this, prevGame.getLabyrinth(), prevGame.getInitialPos());
        }
        // Task runs these handlers on the JavaFX thread, where getValue is the built Game.
        builder.setOnSucceeded(e -> onLabBuildSucceeded(builder.getValue()));
        builder.setOnFailed(this::onLabBuildFailed);
        // Cancellation is handled exactly like a failure.
        builder.setOnCancelled(this::onLabBuildFailed);

        // close has no effect on the common pool, so the pool stays usable for later builds, and
        // the block returns without waiting for the task.
        try (var pool = ForkJoinPool.commonPool()) {
            pool.execute(builder);
        }
    }

    private void onLabBuildSucceeded(Game game) {
        // Set first: the listener closes the old game, whose running listener moves focus to
        // sameLabButton before root3d takes focus below, so the new game ends with focus on the 3D
        // view.
        gameProperty.setValue(game);
        labRoot.getChildren().add(game.getWorld());
        root3d.setFocusTraversable(true);
        root3d.requestFocus();
        commandPane.setDisable(false);
        // Fires on victory and also when this game is closed on replacement or at stop.
        game.runningProperty().addListener(obs -> {
            if (!game.runningProperty().get()) {
                sameLabButton.requestFocus();
                root3d.setFocusTraversable(false);
            }
        });
    }

    /**
     * labRoot was already cleared in startGame, so the view stays empty, while any previous game
     * remains in gameProperty.
     */
    private void onLabBuildFailed(WorkerStateEvent event) {
        logger.error("build error {}", event);
        commandPane.setDisable(false);
        var alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(root3d.getScene().getWindow());
        alert.setHeaderText(null);
        alert.setTitle(I18N.getString("app.buildFailedAlert.title"));
        alert.setContentText(I18N.getString("app.buildFailedAlert.text"));
        alert.show();
    }

    private Node createContent3d() {

        PointLight light = new PointLight();
        // Negative Y is upward in JavaFX, so the light sits just above the camera.
        light.setTranslateY(-1);
        // The fixed-eye camera stays at the group's origin, so it moves only through the group
        // transforms.
        PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setFarClip(100);
        camera.setFieldOfView(90);
        var cameraGroup = new Group(camera, light);
        var lookTowardsGround = new Rotate(-10, Rotate.X_AXIS);
        // Order matters: the tilt acts in the camera's own frame, the yaw turns that about Y, and
        // the translation then moves the result, so turning never shifts the position.
        cameraGroup.getTransforms().addAll(cameraMan.getTranslate(), cameraMan.getRotate(), lookTowardsGround);
        Group root = new Group(labRoot, cameraGroup);
        // The depth buffer (true) is needed for walls to hide each other correctly; the 200 × 100
        // size is replaced by the bindings below.
        SubScene subScene = new SubScene(root, 200, 100, true, SceneAntialiasing.BALANCED);
        subScene.setFill(Color.ALICEBLUE);
        subScene.setCamera(camera);
        StackPane stackPane = new StackPane(subScene);
        subScene.heightProperty().bind(stackPane.heightProperty());
        subScene.widthProperty().bind(stackPane.widthProperty());
        // Kept out of the StackPane's layout so that the pane's size drives the sub-scene through
        // the bindings, and not the other way round.
        subScene.setManaged(false); //bindings instead
        var borderPane = new BorderPane(stackPane);
        borderPane.setBorder(BORDER_WITHOUT_FOCUS);
        // Half opacity and a clear border until focused, which shows when key presses will reach
        // the game.
        borderPane.setOpacity(0.5);
        borderPane.focusedProperty().addListener(obs -> {
            if (borderPane.isFocused()) {
                borderPane.setBorder(BORDER_WITH_FOCUS);
                borderPane.setOpacity(1.0);
            } else {
                borderPane.setBorder(BORDER_WITHOUT_FOCUS);
                borderPane.setOpacity(0.5);
            }
        });
        return borderPane;
    }

    /**
     * Read live from the spinner, so a replayed maze takes the current value.
     */
    int getSize() {
        return sizeSpinner.getValue();
    }

    /**
     * The spinner's live property is handed out, not a snapshot of its value.
     */
    ReadOnlyObjectProperty<Double> speedProperty() {
        return speedSpinner.valueProperty();
    }

    boolean isWithWall() {
        return wallCheckBox.isSelected();
    }

    Node getRoot3d() {
        return root3d;
    }

    CameraMan getCameraMan() {
        return cameraMan;
    }

    @Override
    public void stop() {
        logger.trace("entering stop");
        // Setting null makes the gameProperty listener close the last game and stop its timer.
        gameProperty.setValue(null);
        logger.trace("exiting stop");
    }
}
