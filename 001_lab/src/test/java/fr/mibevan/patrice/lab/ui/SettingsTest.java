/*
 * Checks PrefsSaves, which stores the current preferences under names in a directory and restores
 * them, and ImageStore, which keeps added pictures as 64 by 64 files. ImageStore keeps or undoes
 * its pending additions and removals through flush. Both tests work in a JUnit temporary
 * directory.
 */
package fr.mibevan.patrice.lab.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.lab.game.Fx;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path configDir;

    @Test
    void settingsAreSavedRestoredAndRemoved() throws Exception {
        PrefsSaves.getCurrentPreferences().removeNode();
        var prefs = PrefsSaves.getCurrentPreferences();
        var config = new Config(prefs);
        config.getCoreConfig().setActorSize(10);
        config.save(prefs);

        var saves = new PrefsSaves(configDir.resolve("saves"));
        // A name with surrounding spaces is accepted and listed trimmed; after that, the same
        // name, a name with a slash and blank names are all refused.
        assertTrue(saves.isAvailableName(" un "));
        saves.save(" un ", prefs);
        assertEquals(List.of("un"), saves.namesProperty());
        for (var name : List.of("un", "a/b", "  ", "")) {
            assertFalse(saves.isAvailableName(name), name);
        }

        config.getCoreConfig().setActorSize(20);
        config.save(prefs);
        // restore rewrites the current preferences, so config.load is needed to see size 10 again;
        // restore(null) gives back the default size 32.
        saves.restore("un");
        config.load(prefs);
        assertEquals(10, config.getCoreConfig().getActorSize());
        saves.restore(null);
        config.load(prefs);
        assertEquals(32, config.getCoreConfig().getActorSize());

        saves.remove("un");
        assertEquals(List.of(), saves.namesProperty());
        saves.save("deux", prefs);
        // clean must delete the whole saves directory even while a save is still in it.
        saves.clean();
        assertFalse(Files.exists(configDir.resolve("saves")));
    }

    @Test
    void addedImagesAreStoredSquareAndRemovedOnlyOnValidation() throws Exception {
        Fx.start();
        var file = configDir.resolve("photo.png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
        var store = new ImageStore(configDir.resolve("images"));

        // storeImage runs on the FX thread and returns the stored file name, or null for a file
        // that is not an image.
        String name = Fx.call(() -> store.storeImage(file.toFile()));
        assertEquals(List.of(name), store.getImageNames());
        var stored = ImageIO.read(configDir.resolve("images").resolve(name).toFile());
        assertEquals(List.of(64, 64), List.of(stored.getWidth(), stored.getHeight()));
        store.flush(true);

        // trashImage drops the name from the list at once, but the file goes only on flush(true);
        // flush(false) brings the name back.
        store.trashImage(name);
        assertEquals(List.of(), store.getImageNames());
        store.flush(false);
        assertEquals(List.of(name), store.getImageNames(), "cancel keeps the image");
        store.trashImage(name);
        store.flush(true);
        assertFalse(Files.exists(configDir.resolve("images").resolve(name)));

        Fx.call(() -> store.storeImage(file.toFile()));
        store.flush(false);
        assertEquals(List.of(), store.getImageNames(), "cancel drops the added image");

        var notAnImage = Files.writeString(configDir.resolve("notes.png"), "not an image");
        assertNull(Fx.call(() -> store.storeImage(notAnImage.toFile())));
        assertEquals(List.of(), store.getImageNames());
    }
}
