package fr.mibevan.patrice.savolo.biz;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Stockage des configurations des pratiques.
public class ConfigStore {

  private static final Logger LOGGER = LogManager.getLogger(ConfigStore.class);

  /// Fichier de stockage.
  private final Path path;
  /**
   * One byte for the sound flag, followed by a four-byte entry count.
   */
  private static final int HEADER_SIZE = 5;

  /// Est-ce que le son est activé ?
  private final BooleanProperty soundEnabledProperty =
      new SimpleBooleanProperty(true);

  /// Tablette d'association d'une pratique à sa configuration.
  private final Map<ThemaPractice, byte[]> practiceConfigMap = new HashMap<>();
  /**
   * Each entry starts with thema, practice and config length, each a big-endian int, followed by
   * the config bytes.
   */
  private static final int ENTRY_FIXED_SIZE = Integer.BYTES * 3;
  private static final byte[] EMPTY_CONFIG = new byte[0];

  /// Constructeur.
  ///
  /// Lit le fichier s'il existe.
  ///
  /// @param path            Chemin du fichier de stockage
  public ConfigStore(Path path) {
    this.path = path;
    // A missing file leaves the defaults: sound enabled and no configurations.
    if (Files.exists(path)) load();
  }

  /// Écrit le fichier.
  void save() {
    try (SeekableByteChannel bc = Files.newByteChannel(path,
        StandardOpenOption.WRITE,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {

      // Header
      var hBuffer = ByteBuffer.allocate(HEADER_SIZE);
      // The layout must match load(): the flag byte, then the count, then the entries in map
      // iteration order.
      hBuffer.put((byte) (soundEnabledProperty.get() ? 1 : 0));
      hBuffer.putInt(practiceConfigMap.size());
      hBuffer.flip();
      bc.write(hBuffer);

      // Configurations
      for (var entry : practiceConfigMap.entrySet()) {
        var cBuffer =
            ByteBuffer.allocate(ENTRY_FIXED_SIZE + entry.getValue().length);
        cBuffer.putInt(entry.getKey().thema());
        cBuffer.putInt(entry.getKey().practice());
        cBuffer.putInt(entry.getValue().length);
        cBuffer.put(entry.getValue());
        cBuffer.flip();
        bc.write(cBuffer);
      }
    } catch (IOException e) {
      LOGGER.error("error while saving the configurations to {}", path, e);
    }
  }

  /// Charge le fichier.
  private void load() {
    LOGGER.trace("entering load from {}", path);
    try (SeekableByteChannel bc = Files.newByteChannel(path,
        StandardOpenOption.READ)) {

      // Sized for the larger of the header and the entry key (12 bytes). Each limit() call
      // restricts a read to the part expected.
      var buffer = ByteBuffer.allocate(Math.max(HEADER_SIZE, ENTRY_FIXED_SIZE));

      // Header
      buffer.limit(HEADER_SIZE);
      if (bc.read(buffer) != HEADER_SIZE) {
        throw new IOException("Header too short");
      }
      buffer.flip();
      soundEnabledProperty.set(buffer.get() != 0);
      int entryCount = buffer.getInt();

      // Configurations
      for (int i = 0; i < entryCount; i++) {
        // Key
        buffer.clear();
        buffer.limit(ENTRY_FIXED_SIZE);
        if (bc.read(buffer) != ENTRY_FIXED_SIZE) {
          throw new IOException("Key too short");
        }
        buffer.flip();
        int thema = buffer.getInt();
        int practice = buffer.getInt();
        int len = buffer.getInt();

        // Configuration
        var configBuffer = ByteBuffer.allocate(len);
        // The entry data is read straight into its own array, which becomes the map value.
        if (bc.read(configBuffer) != len) {
          throw new IOException("Configuration too short");
        }
        practiceConfigMap.put(new ThemaPractice(thema, practice),
            configBuffer.array());
      }

    } catch (IOException exc) {
      // On a short or failed read, entries decoded before the error stay in the map.
      LOGGER.warn("Decoding error", exc);
    }
    LOGGER.trace("exiting load with {} configurations", practiceConfigMap.size());
  }

  /// Positionne la configuration d'une pratique.
  ///
  /// @param themaPractice Pratique concernée
  /// @param config        Configuration à associer (peut être `null`)
  public void setPracticeConfig(ThemaPractice themaPractice, byte[] config) {
    // A null configuration removes the stored one, so save never meets a null.
    if (config == null) {
      practiceConfigMap.remove(themaPractice);
    } else {
      practiceConfigMap.put(themaPractice, config);
    }
  }

  /// Retourne la configuration d'une pratique.
  ///
  /// @param themaPractice Pratique concernée
  ///
  /// @return Configuration associée à la pratique indiquée, ou un tableau vide si aucune
  public byte[] getPracticeConfig(ThemaPractice themaPractice) {
    // The shared empty array has no elements, so handing it to several callers cannot carry
    // changes between them.
    return practiceConfigMap.getOrDefault(themaPractice, EMPTY_CONFIG);
  }

  /// Propriété indiquant si le son est activé.
  ///
  /// @return Propriété indiquant si le son est activé
  public BooleanProperty soundEnabledProperty() {
    return soundEnabledProperty;
  }

}
