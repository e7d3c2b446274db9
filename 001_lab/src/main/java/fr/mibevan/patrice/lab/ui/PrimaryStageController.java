package fr.mibevan.patrice.lab.ui;

import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for primary stage. Provides a set of methods above the included Stage to change its
 * state.
 */
class PrimaryStageController {

  private static final Logger LOGGER = LogManager.getLogger(PrimaryStageController.class);

  private static final String PREF_BOUNDS = "bounds";
  private static final String PREF_EXTENDED_STATE = "extendedState";
  /**
   * The restored window may extend up to this many pixels past a screen edge on each side and
   * still count as on that screen.
   */
  private static final int TOLERANCE = 8; // margin the stage may exceed a screen by
  private static final int PRIMARY_STAGE_MIN_WIDTH = 400;
  private static final int PRIMARY_STAGE_MIN_HEIGHT = 360;

  private final Stage primaryStage;
  private final Preferences primaryStagePrefs;

  PrimaryStageController(Stage primaryStage, Preferences primaryStagePrefs,
      BooleanProperty idleProperty, Node focusNode) {
    this.primaryStage = primaryStage;
    this.primaryStagePrefs = primaryStagePrefs;

    primaryStage.setMinWidth(PRIMARY_STAGE_MIN_WIDTH);
    primaryStage.setMinHeight(PRIMARY_STAGE_MIN_HEIGHT);
    // Whenever the stage regains focus, keyboard focus goes back to focusNode.
    primaryStage.focusedProperty().addListener((observable) -> {
      if (primaryStage.isFocused()) {
        focusNode.requestFocus();
      }
    });
    // The stage can be resized only while idleProperty is true, and it follows every later change
    // of that property.
    idleProperty.addListener((observable) -> primaryStage.setResizable(idleProperty.get()));

    restoreFromPrefs();
  }

  /**
   * Increases primary stage size by the given missing width and height, when positive.
   * 
   * @param missingWidth width to add
   * @param missingHeight height to add
   */
  void increaseSize(double missingWidth, double missingHeight) {
    if (missingWidth > 0) {
      primaryStage.setWidth(primaryStage.getWidth() + missingWidth);
    }
    if (missingHeight > 0) {
      primaryStage.setHeight(primaryStage.getHeight() + missingHeight);
    }
  }

  /**
   * Final because the constructor calls it, so a subclass override can't run before that subclass
   * is initialised.
   */
  final void restoreFromPrefs() {
    Rectangle2D bounds = stringToBounds(primaryStagePrefs.get(PREF_BOUNDS, null));
    primaryStage.setX(bounds.getMinX());
    primaryStage.setY(bounds.getMinY());
    primaryStage.setWidth(bounds.getWidth());
    primaryStage.setHeight(bounds.getHeight());
    // Any stored value with either bit of 6 set restores as maximized. storeIntoPrefs only ever
    // writes 6 or 0.
    primaryStage.setMaximized((primaryStagePrefs.getInt(PREF_EXTENDED_STATE, 0) & 6) != 0);
  }

  private static Rectangle2D stringToBounds(String text) {
    // Bounds that are missing, unparsable or on no current screen fall back to the default centred
    // bounds.
    return decodeBounds(text).filter(PrimaryStageController::inAnyScreen)
        .orElseGet(PrimaryStageController::getDefaultBounds);
  }

  /**
   * Decodes text as a Rectangle2D.
   * 
   * @param text bounds as "x y width height"
   * @return valid bounds or empty if text isn't
   */
  private static Optional<Rectangle2D> decodeBounds(String text) {
    if (text == null || text.isEmpty()) {
      return Optional.empty();
    }

    // text should be four integers separated by spaces
    String[] parts = text.split(" ");
    if (parts.length == 4) {
      try {
        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int w = Integer.parseInt(parts[2]);
        int h = Integer.parseInt(parts[3]);
        return Optional.of(new Rectangle2D(x, y, w, h));
      } catch (NumberFormatException exc) {
        LOGGER.warn("non numeric lab bounds \"{}\" : {}", text, exc.getMessage());
      }
    } else {
      LOGGER.warn("bad lab bounds \"{}\" : \"x y width height\" is expected", text);
    }

    return Optional.empty();
  }

  /**
   * For example, bounds 0 0 800 600 shrink to 8 8 784 584, which fits inside a 0 0 1920 1080
   * screen.
   */
  private static boolean inAnyScreen(Rectangle2D labBounds) {
    // shrink the lab rectangle by the tolerance on each side
    Rectangle2D reducedLabBounds =
        new Rectangle2D(labBounds.getMinX() + TOLERANCE, labBounds.getMinY() + TOLERANCE,
            labBounds.getWidth() - 2 * TOLERANCE, labBounds.getHeight() - 2 * TOLERANCE);

    // check whether the lab rectangle is contained inside at least one of the screens
    return Screen.getScreens().stream().map(Screen::getBounds)
        .anyMatch(svb -> svb.contains(reducedLabBounds));
  }

  private static Rectangle2D getDefaultBounds() {
    // relative bounds - 1/8 border
    Rectangle2D screenBounds = Screen.getPrimary().getBounds();
    // On a 1920x1080 primary screen this gives x=240, y=135, w=1440, h=810.
    double x = screenBounds.getMinX() + screenBounds.getWidth() / 8;
    double y = screenBounds.getMinY() + screenBounds.getHeight() / 8;
    double w = screenBounds.getWidth() * 3 / 4;
    double h = screenBounds.getHeight() * 3 / 4;
    return new Rectangle2D(x, y, w, h);
  }

  void storeIntoPrefs() {
    // store window state
    int extendedState = primaryStage.isMaximized() ? 6 : 0;
    primaryStagePrefs.putInt(PREF_EXTENDED_STATE, extendedState);

    // While maximized, the previously stored normal bounds are kept, so un-maximizing after a
    // restart returns to them.
    if (extendedState == 0) {
      // store window "normal" state
      Rectangle2D labBounds = new Rectangle2D(primaryStage.getX(), primaryStage.getY(),
          primaryStage.getWidth(), primaryStage.getHeight());
      primaryStagePrefs.put(PREF_BOUNDS, boundsToString(labBounds));
    }
  }

  private static String boundsToString(Rectangle2D labBounds) {
    // The casts truncate toward zero, for example 100.7 becomes 100, matching the integers
    // decodeBounds expects.
    int x = (int) labBounds.getMinX();
    int y = (int) labBounds.getMinY();
    int w = (int) labBounds.getWidth();
    int h = (int) labBounds.getHeight();
    return x + " " + y + " " + w + " " + h;
  }

}
