package fr.mibevan.patrice.savolo.biz;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Stockage permanent dans un fichier ouvert en ajout des résultats des questionnaires.
///
/// Chaque résultat y est stocké dans un enregistrement de 24 octets.
class ResultStore {

  private static final Logger LOGGER =
      LogManager.getLogger(ResultStore.class);

  /// Fichier de stockage.
  private final Path path;

  /// Tablette des résultats en mémoire.
  private final List<Result> table = new ArrayList<>();

  /// Prochain résultat à écrire.
  private int nextToSave;

  /**
   * 8 bytes for time and grade packed together, then thema, practice, rule and solution as ints:
   * 24 bytes in all.
   */
  private static final int CHUNK_SIZE = Long.BYTES + Integer.BYTES * 4;

  /// Constructeur.
  ///
  /// Lit le fichier s'il existe.
  ///
  /// @param path            Chemin du fichier de stockage
  ResultStore(Path path) {
    this.path = path;
    if (Files.exists(path)) load();
    // Loaded results are already on disk, so save appends only the results added after this point.
    nextToSave = table.size();
  }

  /// Ajoute un résultat en mémoire.
  ///
  /// @param result Résultat à ajouter
  void add(Result result) {
    table.add(result);
  }

  /// Retourne le flux des résultats en mémoire.
  ///
  /// @return Flux des résultats en mémoire
  Stream<Result> stream() {
    return table.stream();
  }

  /// Charge le fichier.
  ///
  /// Si une erreur est repérée, la lecture est arrêtée.
  private void load() {
    LOGGER.trace("entering load from {}", path);
    long pos = 0;
    try (SeekableByteChannel bc = Files.newByteChannel(path, StandardOpenOption.READ)) {
      var buffer = ByteBuffer.allocate(CHUNK_SIZE);
      long size = bc.size();
      while (pos < size) {
        buffer.clear();
        buffer.limit(CHUNK_SIZE);
        // A trailing partial record is skipped. setFilePosition makes the next save overwrite it.
        if (bc.read(buffer) != CHUNK_SIZE) {
          LOGGER.warn("EOF with a partial chunk");
          break;
        }
        pos += CHUNK_SIZE;
        buffer.flip();
        long tsg = buffer.getLong();
        // ~0xFF is an int that widens to a long mask clearing only the low 8 bits, which hold the
        // grade.
        long timestamp = tsg & (~0xFF);
        int grade = (int) (tsg & 0xFF);
        int thema = buffer.getInt();
        int practice = buffer.getInt();
        int rule = buffer.getInt();
        int solution = buffer.getInt();
        add(new Result(thema, practice, rule, solution,
            grade, 1, timestamp));
      }
    } catch (IOException exc) {
      LOGGER.warn("Decoding error after position {}. The file will be rewrited.", pos, exc);
    }
    LOGGER.trace("exiting load at pos={} with table.size()={}", pos, table.size());
  }

  /// Écrit le fichier.
  void save() {
    // Ouverture du fichier en fin.
    try (SeekableByteChannel bc = Files.newByteChannel(path, StandardOpenOption.WRITE,
        StandardOpenOption.CREATE)) {
      setFilePosition(bc);

      // Ecriture des nouveaux résultats.
      var buffer = ByteBuffer.allocate(CHUNK_SIZE);
      // nextToSave advances only after a record has been written. If a write throws, that result
      // is written again at the next save.
      for (; nextToSave < table.size(); nextToSave++) {
        var result = table.get(nextToSave);
        // The grade goes into the low byte of the time, so it must lie within 0..255, and the
        // stored time loses up to 255 ms. For example, time 0x1234 with grade 0x80 gives 0x1280.
        long tsg = (result.time() & (~0xFF)) | result.meanGrade();
        buffer.clear();
        buffer.putLong(tsg);
        buffer.putInt(result.thema());
        buffer.putInt(result.practice());
        buffer.putInt(result.rule());
        buffer.putInt(result.solution());
        buffer.flip();
        bc.write(buffer);
      }
    } catch (IOException e) {
      LOGGER.error("error while saving the results to {}", path);
    }
  }

  /// Se positionne en fin de fichier.
  ///
  /// Si la tailel du fichier n'est pas un multiple de la taille des enregistrements,
  /// la position est ramenée à la fin du dernier enregistrement complet.
  ///
  /// @param bc Canal à manipuler
  ///
  /// @throws IOException si une erreur se produit pendant la manipulation
  private void setFilePosition(SeekableByteChannel bc) throws IOException {
    long pos = bc.size();
    long remainder = pos % CHUNK_SIZE;
    if (remainder != 0) { // pas multiple de 24 => tronquer le fichier
      LOGGER.warn("Unaligned end of file detected. Truncating to restore alignment.");
      // Writing resumes at the end of the last whole record. For example, a size of 50 gives
      // position 48, so the 2 stray bytes are overwritten.
      pos -= remainder;
    }
    bc.position(pos);
  }
}
