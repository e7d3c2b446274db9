/*
 * Runs one game on the JavaFX side. startPreparation binds the GUI progress to a GameDataProvider
 * run on a new thread. On success it installs the data, builds the movers and starts an
 * AnimationTimer; on failure or cancellation it returns to IDLE. The state property goes IDLE →
 * PREPARING → RUNNING → IDLE and gates animation, key handling and interruption. Movers call back
 * into kills, finishGame, pause, allowGadgetMoving and playSound. The provider is built once, and
 * a JavaFX Task runs only once, so preparation can happen once per session.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.config.ActorsConfig;
import fr.mibevan.patrice.lab.config.Config;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.input.KeyEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GameSession {
  private static final Logger LOGGER = LogManager.getLogger(GameSession.class);

  private final Config config;
  private final IGui gui;
  /**
   * Players of the sounds in progress, kept so they are not collected before their end.
   */
  private final Set<MediaPlayer> mediaPlayers = new HashSet<>();

  private final ObjectProperty<GameState> gameStateProperty = new SimpleObjectProperty<>(GameState.IDLE);

  private final AnimationTimer timer;
  private final GameDataProvider gameDataProvider;

  private GameData gameData;
  private Movers movers;
  private GadgetMover gadgetMover;
  private EndGameMessage endGameMessage;

  public GameSession(Config config, LabGeometry labGeometry, IGui gui) {
    this.config = config;
    this.gui = gui;
    // handle runs once per frame on the FX thread, with a nanosecond timestamp.
    this.timer = new AnimationTimer() {
      @Override
      public void handle(long now) {
        animate(now);
      }
    };
    this.gameDataProvider = new GameDataProvider(config.getCoreConfig(),
                                                 config.getActorsConfig(),
                                                 labGeometry.getLineCount(),
                                                 labGeometry.getColCount());
  }

  /**
   * Frames do nothing unless RUNNING. When the lab loses focus, movers and gadgets are paused
   * instead of advanced.
   */
  private void animate(long now) {
    if (gameStateProperty.get() == GameState.RUNNING) {
      if (gui.labFocusedProperty().get()) {
        LOGGER.trace("animate running");
        movers.animate(now, gameStateProperty);
        gadgetMover.animate(now);
        gui.getCellDisplayer().repaintNow();
      } else {
        LOGGER.trace("animate paused");
        movers.pause();
        gadgetMover.pause();
      }
    }
  }

  public void startPreparation() {
    gui.labProgressProperty().bind(gameDataProvider.progressProperty());
    // Task handlers run on the FX thread. gameData must be set before Movers and GadgetMover are
    // built from it, and the state is RUNNING before the timer starts, so the first frame
    // animates.
    gameDataProvider.setOnSucceeded(event -> {
      LOGGER.trace("Game preparation succeeded {}", event);
      gui.labProgressProperty().unbind();

      gameData = gameDataProvider.getValue();

      gui.getCellDisplayer().setGameData(gameData);
      movers = new Movers(this, gameData);
      gadgetMover = new GadgetMover(this, gameData.cells());

      displayI18NMessage(null, "game.state.STARTED.message.format");
      playSound("startGame.wav");
      gameStateProperty.set(GameState.RUNNING);
      movers.start();
      timer.start();
    });
    gameDataProvider.setOnFailed(event -> {
      LOGGER.trace("Game preparation failed {}", event);
      gui.labProgressProperty().unbind();

      // Failure shows the same message as cancellation; stopGame then stops a timer that never
      // started and sets IDLE.
      displayI18NMessage(null, "game.state.CANCELED.message.format");
      stopGame();
    });
    gameDataProvider.setOnCancelled(event -> {
      LOGGER.trace("Game preparation cancelled {}", event);
      gui.labProgressProperty().unbind();

      displayI18NMessage(null, "game.state.CANCELED.message.format");
      stopGame();
    });

    gameStateProperty.set(GameState.PREPARING);
    new Thread(gameDataProvider).start();
  }

  public void keyPressed(KeyEvent evt) {
    if (gameStateProperty.get() == GameState.RUNNING) {
      movers.consumeKeyEvent(evt);
    }
  }

  /**
   * The game ends once no kid remains and either the victim was a kid or at most one monster is
   * left. If an actor killed itself, nobody wins, e.g. a kid's self-inflicted last death shows the
   * LOST message.
   */
  void kills(MoverAction action, Actor killingActor, Actor killedActor) {
    displayI18NMessage(killingActor.getConfig().getColor(),
                       action.getI18nKey(),
                       killedActor.getConfig().getName(),
                       killingActor.getConfig().getName());
    final Actors actors = getActors();
    actors.markAsKilled(killedActor);
    if (actors.getKidCount() == 0 &&
            (killedActor.getConfig().getActorType() == ActorType.KID ||
                     actors.getMonsterCount() <= 1)) {
      finishGame(killingActor == killedActor ? null : killingActor);
    }
  }

  void finishGame(Actor winningActor) {
    if (winningActor != null) {
      // The sound file name embeds the actor type's string form.
      playSound("won" + winningActor.getConfig().getActorType() + ".wav");
      endGameMessage = new EndGameMessage(winningActor.getConfig().getImageName(),
                                          winningActor.getConfig().getColor(),
                                          "game.state.WON_BY.message.format",
                                          winningActor.getConfig().getName());
    } else {
      endGameMessage =
              new EndGameMessage(Gadget.DEAD_KID.getImageName(), null, "game.state.LOST.message.format");
    }
    stopGame();
  }

  /**
   * Cancelling with interruption lets the provider's next progress check throw; the onCancelled
   * handler then resets the state. In IDLE nothing happens.
   */
  public void interruptGame() {
    if (gameStateProperty.get() == GameState.PREPARING) {
      gameDataProvider.cancel(true);
    } else if (gameStateProperty.get() == GameState.RUNNING) {
      displayI18NMessage(null, "game.state.INTERRUPTED.message.format");
      stopGame();
    }
  }

  private void stopGame() {
    timer.stop();
    gameStateProperty.set(GameState.IDLE);
  }

  public ObjectProperty<GameState> gameStateProperty() {
    return gameStateProperty;
  }

  Config getConfig() {
    return config;
  }

  ActorsConfig getActorsConfig() {
    return config.getActorsConfig();
  }

  void needRepaint(int line, int col) {
    gui.getCellDisplayer().needRepaint(line, col);
  }

  /**
   * gameData is null until preparation succeeds, so this is usable only after that.
   */
  public Actors getActors() {
    return gameData.actors();
  }

  public EndGameMessage getEndGameMessage() {
    return endGameMessage;
  }

  /**
   * Does nothing if the actor has no mover.
   */
  void pause(Actor actor, long nanos) {
    movers.getMoverFor(actor).ifPresent(mover -> mover.moveTime.pause(nanos));
  }

  private void displayI18NMessage(Color color, String resourceId, Object... params) {
    gui.getMessageDisplayer().addI18NMessage(color, resourceId, params);
  }

  void allowGadgetMoving(int location) {
    gadgetMover.add(location);
  }

  void playSound(String name) {
    if (!config.getActorsConfig().isPlaySounds()) {
      return;
    }
    // The path is resolved relative to this class's package.
    final URL url = GameSession.class.getResource("sound/" + name);
    if (url == null) {
      LOGGER.warn("Missing sound resource {}", name);
    } else {
      try {
        final MediaPlayer mediaPlayer = new MediaPlayer(new Media(url.toExternalForm()));
        mediaPlayers.add(mediaPlayer);
        // Released once played, or once it fails.
        mediaPlayer.setOnEndOfMedia(() -> {
          mediaPlayers.remove(mediaPlayer);
          mediaPlayer.dispose();
        });
        // The same handler is reused, so a failing player is also removed from the set and
        // disposed.
        mediaPlayer.setOnError(mediaPlayer.getOnEndOfMedia());
        mediaPlayer.setAutoPlay(true);
      } catch (MediaException exc) {
        LOGGER.warn("error while opening the media with {}", url, exc);
      }
    }
  }

  /**
   * params are the arguments for the message format identified by formatId.
   */
  public record EndGameMessage(String imageName, Color color, String formatId,
                               Object... params) {}
}
