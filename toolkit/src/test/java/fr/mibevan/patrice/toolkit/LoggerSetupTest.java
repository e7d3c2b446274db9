/*
 * Tests that LoggerSetup sets the logger property only when the user's file exists, writes the
 * sample once without replacing an edited copy, and reports a missing resource without leaving a
 * file.
 */
package fr.mibevan.patrice.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerSetupTest {

	/**
	 * A property name of the test's own, cleared before and after use.
	 */
	private static final String PROPERTY = "toolkit.test.configurationFile";

	@TempDir
	Path configDir;

	/**
	 * The package-private constructor points all three folders at the temporary folder, so the
	 * user's real folders are not touched.
	 */
	private AppDirs appDirs() {
		return new AppDirs(configDir, configDir, configDir);
	}

	@Test
	void configurePointsThePropertyAtTheUsersFileOnlyWhenThereIsOne() throws Exception {
		// Clears a value left by an earlier run, so the null check is meaningful.
		System.clearProperty(PROPERTY);
		LoggerSetup.configure(appDirs(), PROPERTY, "log4j2.xml");
		assertNull(System.getProperty(PROPERTY));

		var file = Files.writeString(configDir.resolve("log4j2.xml"), "<Configuration/>");
		LoggerSetup.configure(appDirs(), PROPERTY, "log4j2.xml");
		assertEquals(file.toString(), System.getProperty(PROPERTY));
		System.clearProperty(PROPERTY);
	}

	@Test
	void theSampleIsWrittenOnceAndNeverReplacesAnEditedFile() throws Exception {
		var module = LoggerSetupTest.class.getModule();
		// The test module must hold a resource sample.txt containing "sample\n".
		LoggerSetup.createSampleConfigFile(appDirs(), module, "sample.txt");
		var file = configDir.resolve("sample.txt");
		assertEquals("sample\n", Files.readString(file));

		Files.writeString(file, "edited");
		LoggerSetup.createSampleConfigFile(appDirs(), module, "sample.txt");
		assertEquals("edited", Files.readString(file));
	}

	@Test
	void aMissingResourceIsReported() {
		assertThrows(FileNotFoundException.class,
				() -> LoggerSetup.createSampleConfigFile(appDirs(), LoggerSetupTest.class.getModule(), "none.txt"));
		// The exception comes before Files.copy, so no file is created.
		assertFalse(Files.exists(configDir.resolve("none.txt")));
	}
}
