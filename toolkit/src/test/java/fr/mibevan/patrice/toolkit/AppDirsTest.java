/*
 * Checks that forApp creates the configuration and cache folders and locates this test's compiled
 * classes.
 */
package fr.mibevan.patrice.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AppDirsTest {

	@Test
	void forAppCreatesTheFoldersOfTheApplication() {
		// The time suffix makes the folders new on each run.
		var appName = "AppDirsTest" + System.nanoTime();
		var appDirs = AppDirs.forApp("Sample Vendor", appName);
		try {
			for (var dir : new String[] {appDirs.getConfigDir(), appDirs.getCacheDir()}) {
				assertTrue(dir.contains(appName), dir);
				assertTrue(Files.isDirectory(Paths.get(dir)), dir);
			}
			// The calling code is this test's, compiled in target/test-classes.
			assertEquals(Path.of("target", "test-classes").toAbsolutePath().toString(), appDirs.getJarDir());
		} finally {
			// File.delete removes only empty folders and leaves any parent vendor folder in place.
			Paths.get(appDirs.getConfigDir()).toFile().delete();
			Paths.get(appDirs.getCacheDir()).toFile().delete();
		}
	}
}
