/*
 * Saves data with one Stores, then builds a new Stores on the same directory and checks what
 * survives. Strings, practice configurations and the sound flag must be kept. A results file cut
 * short must keep its whole records and let the next save overwrite the broken one. A strings file
 * with a damaged length must keep the strings read before the damage and accept new ones.
 */
package fr.mibevan.patrice.savolo.biz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoresTest {

    @TempDir
    Path configDir;

    @Test
    void stringsConfigurationsAndTheSoundFlagAreKeptAcrossARestart() {
        var stores = new Stores(configDir);
        var themaPractice = new ThemaPractice(stores.getId("Opérations"), stores.getId("Additions"));
        // Forty é take 80 bytes in UTF-8, checking a multi-byte string longer than the other test
        // strings.
        var longText = "é".repeat(40);
        int longId = stores.getId(longText);
        stores.setPracticeConfig(themaPractice, new byte[] {4, 8});
        // A null configuration must read back after the restart as an empty array, not null.
        stores.setPracticeConfig(new ThemaPractice(themaPractice.thema(), 999), null);
        stores.soundEnabledProperty().set(false);
        stores.save();

        var restarted = new Stores(configDir);
        assertEquals(themaPractice.thema(), restarted.getId("Opérations"));
        assertEquals(longText, restarted.getString(longId));
        assertArrayEquals(new byte[] {4, 8}, restarted.getPracticeConfig(themaPractice));
        assertEquals(0, restarted.getPracticeConfig(new ThemaPractice(themaPractice.thema(), 999)).length);
        // The sound flag is also saved, so false holds after the restart.
        assertFalse(restarted.soundEnabledProperty().get());
    }

    @Test
    void aTruncatedResultRecordIsDroppedThenOverwritten() throws Exception {
        var stores = new Stores(configDir);
        stores.addResult(new Result(1, 2, 3, 4, 20));
        stores.addResult(new Result(1, 2, 3, 5, 7));
        stores.save();
        var file = configDir.resolve("results.data");
        try (var channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            // Removing 10 of the 48 bytes leaves the first 24-byte record whole and the second
            // cut.
            channel.truncate(Files.size(file) - 10);
        }

        var restarted = new Stores(configDir);
        // Only the whole first record is read back.
        assertEquals(List.of(20), restarted.getResultStream().map(Result::meanGrade).toList());
        restarted.addResult(new Result(1, 2, 3, 6, 13));
        restarted.save();

        var again = new Stores(configDir);
        assertEquals(List.of(20, 13), again.getResultStream().map(Result::meanGrade).toList());
        // 48 bytes rather than 38 + 24 = 62: the new record takes the place of the cut one instead
        // of following it.
        assertEquals(2 * 24, Files.size(file));
    }

    @Test
    void aDamagedStringsFileKeepsTheReadableStrings() throws Exception {
        var stores = new Stores(configDir);
        int first = stores.getId("premier");
        stores.getId("second");
        stores.save();
        var file = configDir.resolve("strings.data");
        var bytes = Files.readAllBytes(file);
        // The length of the second record no longer fits its chunk.
        bytes[16] = (byte) 0x7F;
        Files.write(file, bytes);

        var restarted = new Stores(configDir);
        assertEquals("premier", restarted.getString(first));
        // The id of a readable string stays the same after the restart.
        assertEquals(first, restarted.getId("premier"));
        int third = restarted.getId("troisième");
        restarted.save();
        assertEquals("troisième", new Stores(configDir).getString(third));
        // The saved file still holds "premier" as seven UTF-8 bytes at offset 2.
        assertEquals("premier", new String(Files.readAllBytes(file), 2, 7, StandardCharsets.UTF_8));
    }
}
