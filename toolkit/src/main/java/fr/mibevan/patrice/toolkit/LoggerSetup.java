package fr.mibevan.patrice.toolkit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Lets a user's logger configuration, kept in the configuration folder, take over from the one
 * shipped in the program.
 */
public final class LoggerSetup {

	private LoggerSetup() {
	}

	/**
	 * Points the system property {@code propertyName} at the file {@code fileName} of the
	 * configuration folder, when there is one. To be called before the first logger is taken.
	 */
	public static void configure(AppDirs appDirs, String propertyName, String fileName) {
		var file = Paths.get(appDirs.getConfigDir(), fileName);
		if (Files.isRegularFile(file)) {
			System.setProperty(propertyName, file.toString());
		}
	}

	/**
	 * Writes the resource {@code fileName} of {@code module} into the configuration folder, as a
	 * sample the user can edit. A file already there is kept.
	 */
	public static void createSampleConfigFile(AppDirs appDirs, Module module, String fileName) throws IOException {
		var file = Paths.get(appDirs.getConfigDir(), fileName);
		if (Files.exists(file)) {
			return;
		}
		try (var input = module.getResourceAsStream(fileName)) {
			if (input == null) {
				throw new FileNotFoundException(fileName + " in " + module);
			}
			Files.copy(input, file);
		}
	}
}
