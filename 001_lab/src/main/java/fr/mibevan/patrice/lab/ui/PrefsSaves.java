/*
 * Keeps named snapshots of preferences as gzip-compressed files with a .gz suffix in one folder,
 * and mirrors their names in an observable list. The list is filled once from the folder at
 * construction and afterwards changes only through save, remove and clean, so files added or
 * deleted by other means do not show in it. Restoring either imports a snapshot into the
 * preferences or clears the current preference tree. I/O failures are logged by list building,
 * remove and clean, but save and restore throw them to the caller.
 */
package fr.mibevan.patrice.lab.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.collections.FXCollections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class PrefsSaves {
    private static final Logger LOGGER = LogManager.getLogger(PrefsSaves.class);
    private static final String SAVE_SUFFIX = ".gz";

    private final Path savesPath;
    /**
     * Writable only inside this class; callers get the read-only view from namesProperty.
     */
    private final ReadOnlyListWrapper<String> namesProperty = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());

    PrefsSaves(Path savesPath) {
        this.savesPath = savesPath;
        namesProperty.addAll(buildNames());
    }

    /**
     * Creates the folder and any missing parents and does nothing if it already exists, which is
     * why each operation calls it first.
     */
    private void ensureSavesPathExists() throws IOException {
        Files.createDirectories(savesPath);
    }

    private Path getSavePath(String name) {
        return savesPath.resolve(name + SAVE_SUFFIX);
    }

    /**
     * Filter for the directory streams: only regular files ending in .gz pass, so subfolders and
     * other files are ignored.
     */
    private static boolean isSavePath(Path p) {
        return Files.isRegularFile(p) && p.getFileName().toString().endsWith(SAVE_SUFFIX);
    }

    /**
     * Strips the suffix, so a file "mysave.gz" gives "mysave".
     */
    private static String convertSavePathToName(Path p) {
        String filename = p.getFileName().toString();
        return filename.substring(0, filename.length() - SAVE_SUFFIX.length());
    }

    /**
     * Names come in directory order, which is not sorted; any I/O error is logged and yields an
     * empty list.
     */
    private List<String> buildNames() {
        try {
            ensureSavesPathExists();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(savesPath, PrefsSaves::isSavePath)) {
                return StreamSupport.stream(ds.spliterator(), false).map(PrefsSaves::convertSavePathToName).toList();
            }
        } catch (IOException exc) {
            LOGGER.error("Unable to get the names of the saves", exc);
            return Collections.emptyList();
        }
    }

    ReadOnlyListProperty<String> namesProperty() {
        return namesProperty.getReadOnlyProperty();
    }

    /**
     * Blank names, and names containing a slash or the platform separator, are rejected before
     * trimming; the trimmed name must then not be listed already.
     */
    boolean isAvailableName(String name) {
        if (name.isBlank() || name.contains("/") || name.contains(File.separator)) {
            return false;
        }

        name = name.trim();
        if (namesProperty.contains(name)) {
            return false;
        }

        // Checks that the name gives a usable file name by creating then deleting the file
        try {
            // The trial create and delete rejects names the file system refuses, through
            // InvalidPathException, which is an IllegalArgumentException. It also rejects a name
            // whose file already exists but is not listed, because createFile fails on an existing
            // file.
            ensureSavesPathExists();
            Path path = getSavePath(name);
            Files.createFile(path);
            Files.delete(path);
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /**
     * Trims the name as isAvailableName does, so a name accepted there maps to the same file;
     * newOutputStream replaces any existing file, and exportSubtree writes the node and all its
     * descendants as XML.
     */
    void save(String name, Preferences configNode) throws IOException, BackingStoreException {
        name = name.trim();
        ensureSavesPathExists();
        Path savePath = getSavePath(name);
        try (OutputStream fos = Files.newOutputStream(savePath);
             GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
            configNode.exportSubtree(gzos);
            namesProperty.add(name);
        }
    }

    /**
     * A null name clears the current tree; otherwise the save file must exist, and
     * importPreferences writes the stored values into the nodes named inside the file, over
     * whatever those nodes already hold.
     */
    void restore(String name) throws IOException, InvalidPreferencesFormatException, BackingStoreException {
        if (name == null) {
            clearTree(getCurrentPreferences());
        } else {
            ensureSavesPathExists();
            Path savePath = getSavePath(name);
            try (InputStream fis = Files.newInputStream(savePath);
                 InputStream gzis = new GZIPInputStream(fis)) {
                Preferences.importPreferences(gzis);
            }
        }
    }

    /**
     * Removes the keys of the node, then works depth first through each descendant; the nodes
     * themselves stay in place.
     */
    private static void clearTree(Preferences prefs) throws BackingStoreException {
        prefs.clear();
        for (String childName: prefs.childrenNames()) {
            clearTree(prefs.node(childName));
        }
    }

    /**
     * deleteIfExists also succeeds when the file is missing, so the name is dropped from the list
     * either way; an I/O error leaves the name listed.
     */
    void remove(String name) {
        Path savePath = getSavePath(name);
        try {
            Files.deleteIfExists(savePath);
            namesProperty.remove(name);
        } catch (IOException exc) {
            LOGGER.error("Unable to delete the save : {}", exc.getMessage());
        }
    }

    /**
     * Deletes the save files one by one, dropping each name as it goes and logging and skipping
     * any file that fails. The folder itself is deleted last, and that step fails and is logged if
     * anything is still inside it.
     */
    void clean() {
        try {
            ensureSavesPathExists();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(savesPath, PrefsSaves::isSavePath)) {
                StreamSupport.stream(ds.spliterator(), false)
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                                namesProperty.remove(convertSavePathToName(p));
                            } catch (IOException exc) {
                                LOGGER.error("Unable to delete a save : {}", exc.getMessage());
                            }
                        });
            }
            Files.delete(savesPath);
        } catch (IOException exc) {
            LOGGER.error("Unable to delete the saves : {}", exc.getMessage());
        }
    }


    /**
     * The fixed node under the user root that restore(null) clears.
     */
    static Preferences getCurrentPreferences() {
        return Preferences.userRoot().node("/fr/example/lab/current");
    }

}
