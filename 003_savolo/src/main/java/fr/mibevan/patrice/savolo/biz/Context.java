package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.spi.Thema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import javafx.application.Application;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Gère le contexte d'exécution.
///
/// Contient les flux d'informations globaux de l'application.
public class Context {

  private static final Logger LOGGER = LogManager.getLogger(Context.class);

  /// Instance de l'application.
  private final Application application;

  /// Heure de lancement de l'application en fractions de seconde.
  private final long sessionStartTime;

  /// Heure de lancement de la pratique en fractions de seconde.
  private long playStartTime;

  /// Répertoire des fichiers de configuration.
  private final Path configPath;

  /// Répertoire du cache.
  private final Path cachePath;

  /// Répertoire des fichiers historiques.
  private final Path jarPath;

  /// Liste des thèmes disponibles.
  private final List<Thema> themas;

  /// Stockages
  private final Stores stores;

  /// Séquenceur de médias sonores.
  private final MediaSequencer mediaSequencer;

  /// Constructeur.
  ///
  /// @param application Instance de l'application
  /// @param startupTime Heure de démarrage
  /// @param configPath  Répertoire des fichiers de configuration
  /// @param cachePath   le répertoire du cache
  /// @param jarPath     Répertoire des fichiers historiques
  public Context(Application application, long startupTime, Path configPath,
      Path cachePath, Path jarPath) {
    this.application = application;
    sessionStartTime = startupTime;
    // Until setPlayStartTime is called, play time is measured from the application start.
    playStartTime = startupTime;
    this.configPath = configPath;
    this.cachePath = cachePath;
    this.jarPath = jarPath;
    try {
      // A failure here is only logged; construction continues and the stores are still created.
      Files.createDirectories(configPath);
    } catch (IOException exc) {
      LOGGER.warn("Error during configuration directory creation", exc);
    }

    ServiceLoader<Thema> themaLoader = ServiceLoader.load(Thema.class);
    // Providers are sorted by their toString text, so the order of the theme list does not depend
    // on discovery order.
    themas = themaLoader.stream()
        .map(ServiceLoader.Provider::get)
        .sorted(Comparator.comparing(Thema::toString))
        .toList();
    stores = new Stores(configPath);
    mediaSequencer = new MediaSequencer();
  }

  /// Retourne l'instance de l'application.
  ///
  /// @return Instance de l'application
  public Application getApplication() {
    return application;
  }

  /// Retourne l'heure de session (i.e. de lancement de l'application).
  ///
  /// @return Heure de session en fractions de seconde
  public long getSessionStartTime() {
    // Set once at construction and never changed.
    return sessionStartTime;
  }

  /// Retourne l'heure de lancement de la pratique.
  ///
  /// @return Heure de lancement de la pratique en fractions de seconde
  public long getPlayStartTime() {
    return playStartTime;
  }

  /// Enregistre l'heure de lancement de la pratique.
  ///
  /// A patir de cette date, toutes les réponses seront chronométrées par rapport
  /// à cette heure.
  public void setPlayStartTime() {
    // Milliseconds since the epoch. LinearQuestionSelector.init calls this at the start of each
    // series.
    playStartTime = System.currentTimeMillis();
  }

  /// Retourne le répertoire des fichiers de configuration.
  ///
  /// @return Répertoire des fichiers de configuration
  public Path getConfigPath() {
    return configPath;
  }

  /// Retourne le répertoire du cache.
  ///
  /// @return Le répertoire du cache
  public Path getCachePath() {
    return cachePath;
  }

  /// Retourne le répertoire des fichiers historiques.
  ///
  /// @return Répertoire des fichiers historiques
  public Path getJarPath() {
    return jarPath;
  }

  /// Retourne la liste des thèmes disponibles (fournis par SPI).
  ///
  /// @return Liste des thèmes disponibles
  public List<Thema> getThemas() {
    // The list built by toList() is unmodifiable.
    return themas;
  }

  /// Retourne l'ensemble des stockages.
  ///
  /// @return Stockages
  public Stores getStores() {
    return stores;
  }

  /// Retourne le séquenceur de médias  sonores.
  ///
  /// @return Séquenceur de médias sonores
  public MediaSequencer getMediaSequencer() {
    return mediaSequencer;
  }

}
