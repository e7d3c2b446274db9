/*
 * Works out an application's configuration and cache folders from the operating system name, the
 * user's home and, on Windows and Linux, environment variables, then creates both. On Windows the
 * vendor name is part of both paths; on macOS and other systems only the application name is used.
 * The folder of the running code is found from the class that called forApp, through its code
 * source.
 */
package fr.mibevan.patrice.toolkit;

import java.io.UncheckedIOException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folders of one application: the user's configuration and cache folders (XDG folders on
 * Linux), created when missing, and the folder that holds the running code.
 */
public final class AppDirs {

	private final Path configDir;

	private final Path cacheDir;

	private final Path jarDir;

	AppDirs(Path configDir, Path cacheDir, Path jarDir) {
		this.configDir = configDir;
		this.cacheDir = cacheDir;
		this.jarDir = jarDir;
	}

	/**
	 * The folders of the application {@code app} of {@code vendor}; the calling class tells where
	 * the running code lies.
	 */
	public static AppDirs forApp(String vendor, String app) {
		var home = Paths.get(System.getProperty("user.home"));
		var os = System.getProperty("os.name").toLowerCase();
		Path config;
		Path cache;
		// The system name is lowercased first, so "Windows 11" matches here.
		if (os.startsWith("windows")) {
			config = baseDir("APPDATA", home.resolve("AppData/Roaming")).resolve(vendor).resolve(app);
			cache = baseDir("LOCALAPPDATA", home.resolve("AppData/Local")).resolve(vendor).resolve(app).resolve("Cache");
		} else if (os.startsWith("mac")) {
			config = home.resolve("Library/Application Support").resolve(app);
			cache = home.resolve("Library/Caches").resolve(app);
		} else {
			config = baseDir("XDG_CONFIG_HOME", home.resolve(".config")).resolve(app);
			cache = baseDir("XDG_CACHE_HOME", home.resolve(".cache")).resolve(app);
		}
		// getCallerClass gives the class that called forApp, so forApp must be called directly by
		// the application's own code.
		var caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return new AppDirs(createDirectories(config), createDirectories(cache), codeDir(caller));
	}

	private static Path baseDir(String envName, Path defaultDir) {
		var value = System.getenv(envName);
		// An unset or blank variable falls back to the default folder under the user's home.
		return value == null || value.isBlank() ? defaultDir : Paths.get(value);
	}

	private static Path createDirectories(Path dir) {
		try {
			return Files.createDirectories(dir);
		} catch (IOException exc) {
			throw new UncheckedIOException(exc);
		}
	}

	private static Path codeDir(Class<?> type) {
		try {
			var location = Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar location gives its parent folder; a class folder, as when running tests, is
			// used as it is.
			return Files.isDirectory(location) ? location : location.getParent();
		} catch (URISyntaxException | RuntimeException exc) {
			// A missing code source throws NullPointerException, caught here, so the working
			// folder is used.
			return Paths.get("").toAbsolutePath();
		}
	}

	public String getConfigDir() {
		return configDir.toString();
	}

	public String getCacheDir() {
		return cacheDir.toString();
	}

	public String getJarDir() {
		return jarDir.toString();
	}
}
