package fr.mibevan.patrice.savolo.biz;

import java.util.Deque;
import java.util.LinkedList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/// Joue la séquence de médias sonores.
public class MediaSequencer {

  private static final Logger LOGGER =
      LogManager.getLogger(MediaSequencer.class);

  /// Sons en attente de lecture.
  private final Deque<Media> deque = new LinkedList<>();

  /// Lecteur du média en cours de lecture.
  private final ObjectProperty<@Nullable MediaPlayer>
      mediaPlayerProperty = new SimpleObjectProperty<>();

  /// Un son est en cours de lecture.
  private final ReadOnlyBooleanWrapper soundPlayingProperty =
      new ReadOnlyBooleanWrapper(false);

  /// Constructeur.
  public MediaSequencer() {
    // Playing means a player is held. It is cleared only when the queue is drained or a player
    // cannot be created.
    soundPlayingProperty.bind(mediaPlayerProperty.isNotNull());
  }

  /// Propriété indiquant qu'un son est en cours de lecture.
  ///
  /// @return Propriété indiquant qu'un son est en cours de lecture.
  public final ReadOnlyBooleanProperty soundPlayingProperty() {
    return soundPlayingProperty.getReadOnlyProperty();
  }

  /// Lance la lecture d'un média sonore.
  ///
  /// Si la lecture ne peut être lancée immédiatement, elle est placée dans la
  /// file des médias en attente.
  ///
  /// @param media Média sonore à lire
  public void playSound(Media media) {
    LOGGER.trace("entering playSound");
    // Sounds requested while one is playing are queued in arrival order instead of overlapping.
    if (soundPlayingProperty.get()) {
      LOGGER.trace("already playing a sound => queue the sound");
      deque.addLast(media);
    } else {
      LOGGER.trace("play the sound immediately");
      startSound(media);
    }
    LOGGER.trace("exiting playSound");
  }

  /// Lecture immédiate du média sonore indiqué.
  ///
  /// La méthode qui appelle `startSound` doit avoir vérifié qu'un média n'est
  /// pas déjà en lecture.
  ///
  /// @param media Média sonore à lire.
  private void startSound(Media media) {
    LOGGER.trace("entering startSound");
    try {
      var mediaPlayer = new MediaPlayer(media);
      // Set before playback begins, so calls arriving while the media loads are queued.
      mediaPlayerProperty.set(mediaPlayer);
      mediaPlayer.setAutoPlay(true);
      mediaPlayer.setOnEndOfMedia(() -> {
        LOGGER.trace("end of media");
        mediaPlayer.dispose();
        // La lecture est terminée.
        if (deque.isEmpty()) {
          mediaPlayerProperty.set(null);
        } else {
          // The next player replaces the current one without passing through null, so soundPlaying
          // stays true across the whole queue.
          startSound(deque.removeFirst());
        }
      });
      // A media that fails while loading or playing ends like a played one.
      mediaPlayer.setOnError(() -> {
        LOGGER.warn("error while playing the media", mediaPlayer.getError());
        mediaPlayer.getOnEndOfMedia().run();
      });
      LOGGER.trace("media started");
    } catch (MediaException exc) {
      LOGGER.warn("error while opening the media", exc);
      // Without clearing, soundPlaying would stay true and every later sound would be queued
      // without ever playing.
      mediaPlayerProperty.set(null);
    }
    LOGGER.trace("exiting startSound");
  }

}
