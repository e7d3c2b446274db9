package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.spi.Environment;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.media.Media;

/// Implémentation de `Environment` reliant une pratique au contexte d'exécution.
public class SmartEnvironment implements Environment {

  /// Thème et pratique concernés.
  private final ThemaPractice themaPractice;

  /// Contexte d'exécution.
  private final Context context;

  /// Constructeur.
  ///
  /// @param context       Contexte d'exécution à solliciter
  /// @param themaPractice Thème et pratique concernés
  public SmartEnvironment(Context context, ThemaPractice themaPractice) {
    this.context = context;
    this.themaPractice = themaPractice;
  }

  @Override
  public byte[] loadConfig() {
    // Configurations are keyed by this thema and practice. A practice with nothing stored gets an
    // empty array.
    return context.getStores().getPracticeConfig(themaPractice);
  }

  @Override
  public void saveConfig(byte[] config) {
    // Stored under the same key that loadConfig reads.
    context.getStores().setPracticeConfig(themaPractice, config);
  }

  @Override
  public void playSound(Media media) {
    // All practices share the sequencer from the context, so their sounds are queued together
    // rather than overlapping.
    context.getMediaSequencer().playSound(media);
  }

  @Override
  public ReadOnlyBooleanProperty soundPlayingProperty() {
    return context.getMediaSequencer().soundPlayingProperty();
  }

}
