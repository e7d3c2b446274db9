/*
 * Writes a 4096-byte file whose first twelve bytes come from an ASCII header string and whose rest
 * stay zero, plays it through the context's MediaSequencer on the FX thread, and waits until
 * soundPlaying turns false. The test passes only if a player failing while loading clears that
 * flag, which would otherwise block the next sounds.
 */
package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.ui.Fx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.media.Media;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaSequencerTest {

    @TempDir
    Path configDir;

    @Test
    void aSoundThatFailsToPlayLetsTheNextOnesPlay() throws Exception {
        var sequencer = Fx.context(configDir).getMediaSequencer();
        // A WAVE signature with nothing sound in it: the player fails while loading.
        var bytes = new byte[4096];
        System.arraycopy("RIFF\0\020\0\0WAVE".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 12);
        var broken = Files.write(configDir.resolve("broken.wav"), bytes);
        Fx.run(() -> sequencer.playSound(new Media(broken.toUri().toString())));
        // Returns only once the flag reads false.
        Fx.waitUntil(() -> !sequencer.soundPlayingProperty().get());
    }
}
