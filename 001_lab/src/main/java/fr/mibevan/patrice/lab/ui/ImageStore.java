package fr.mibevan.patrice.lab.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains images used as Actor symbols.
 */
final class ImageStore {

	private static final Logger LOGGER = LogManager.getLogger(ImageStore.class);

	private static final String PNG_IMAGE_FORMAT = "png";

	private final Path imagesPath;

	/**
	 * MessageDigest keeps state and is not thread-safe; digest() resets it after each call.
	 */
	private final MessageDigest sha256;

	/**
	 * Names written since the last flush. Their files are deleted if the changes are rejected.
	 */
	private final Set<String> addedImages = new HashSet<>();

	/**
	 * Names marked for deletion. They stay on disk until flush(true) and are hidden from
	 * getImageNames meanwhile.
	 */
	private final Set<String> trashedImages = new HashSet<>();

	ImageStore(Path imagesPath) {
		this.imagesPath = imagesPath;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException exc) {
			throw new IllegalStateException("Unable to get SHA-256 MessageDigest instance", exc);
		}
	}

	private void ensureImagesPathExists() throws IOException {
		Files.createDirectories(imagesPath);
	}

	private Path getImagePath(String name) {
		return Paths.get(imagesPath.toString(), name);
	}

	private static boolean isImagePath(Path path) {
		// Only regular ".png" files are listed, matching the format storeImage writes.
		return Files.isRegularFile(path) && convertImagePathToName(path).endsWith(".png");
	}

	private static String convertImagePathToName(Path path) {
		return path.getFileName().toString();
	}

	/**
	 * @return the persisted image names.
	 */
	List<String> getImageNames() {
		var result = getImageNamesFromDisk();
		if (!trashedImages.isEmpty()) {
			result = new ArrayList<>(result);
			result.removeAll(trashedImages);
		}
		return result;
	}

	private List<String> getImageNamesFromDisk() {
		try {
			ensureImagesPathExists();
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(imagesPath, ImageStore::isImagePath)) {
				return StreamSupport.stream(ds.spliterator(), false).map(ImageStore::convertImagePathToName).toList();
			}
		} catch (IOException exc) {
			LOGGER.error("Unable to get the names of the images", exc);
			return Collections.emptyList();
		}
	}

	/**
	 * Placeholder for an unloadable image: a red cross on a transparent square.
	 */
	private static Image missingImage(int size) {
		var canvas = new Canvas(size, size);
		var gc = canvas.getGraphicsContext2D();
		gc.setStroke(Color.RED);
		gc.strokeLine(0, 0, size, size);
		gc.strokeLine(size, 0, 0, size);
		var params = new SnapshotParameters();
		params.setFill(Color.TRANSPARENT);
		return canvas.snapshot(params, null);
	}

	/**
	 * Center crop to a square, then scale. For example, 300x200 gives x=50, y=0, wh=200, so the
	 * 200x200 middle is drawn at size x size.
	 */
	private static Image resizeSquareImage(Image image, int size) {
		var canvas = new Canvas(size, size);
		var gc = canvas.getGraphicsContext2D();
		double w = image.getWidth();
		double h = image.getHeight();
		double x = w > h ? (w - h) / 2.0 : 0.0;
		double y = h > w ? (h - w) / 2.0 : 0.0;
		double wh = Math.min(w, h);
		gc.drawImage(image, x, y, wh, wh, 0, 0, size, size);
		var params = new SnapshotParameters();
		params.setFill(Color.TRANSPARENT);
		return canvas.snapshot(params, null);
	}

	/**
	 * Store an image file at a path based on a computed unique name.
	 * 
	 * @param file file of the image to store
	 * @return the image file name, or {@code null} if a problem arose
	 */
	String storeImage(File file) {
		try {
			ensureImagesPathExists();
			var inputImage = new Image(file.toURI().toURL().toString());
			if (inputImage.isError()) {
				LOGGER.error("image file loading problem", inputImage.getException());
				return null;
			}
			var resizedImage = resizeSquareImage(inputImage, 64);
			byte[] fileBytes = bytesOfImageFile(resizedImage);
			String imageName = computeImageFileName(fileBytes);
			Path imagePath = getImagePath(imageName);
			if (Files.exists(imagePath)) {
				// if it was previously removed ...
				if (trashedImages.remove(imageName)) {
					return imageName;
				} else {
					return null;
				}
			} else {
				// Files.copy fails if the target exists, which the check above rules out.
				Files.copy(new ByteArrayInputStream(fileBytes), imagePath);
				addedImages.add(imageName);
				return imageName;
			}
		} catch (IOException exc) {
			LOGGER.error("image file creation problem", exc);
			return null;
		}
	}

	/**
	 * Get the bytes of a given JavaFX image, according to the
	 * {@link #PNG_IMAGE_FORMAT}.
	 * 
	 * @param fxImage the JavaFX image
	 * @return byte array content of the image file
	 */
	private static byte[] bytesOfImageFile(Image fxImage) {
		var baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(SwingFXUtils.fromFXImage(fxImage, null), PNG_IMAGE_FORMAT, baos);
			return baos.toByteArray();
		} catch (IOException | IllegalArgumentException exc) {
			LOGGER.error("{} image creation problem", PNG_IMAGE_FORMAT, exc);
			return new byte[] {};
		}
	}

	/**
	 * @param bytes the bytes of an image file
	 * @return the hexadecimal hash of the image file, suffixed by {@code .png}
	 */
	private String computeImageFileName(byte[] bytes) {
		var digest = sha256.digest(bytes);
		String hex = IntStream.range(0, digest.length).mapToObj(i -> String.format("%02x", digest[i]))
				.collect(Collectors.joining());
		return hex + ".png";
	}

	/**
	 * @param name image file name
	 * @return the stored image resized by {@code size} pixels
	 */
	Image loadImage(String name, int size) {
		Path imagePath = getImagePath(name);
		if (Files.isReadable(imagePath)) {
			// The image is stretched to size x size without keeping the ratio. This constructor
			// loads synchronously, so the error flag is already set here.
			Image result = new Image(imagePath.toUri().toString(), size, size, false, true);
			if (!result.errorProperty().get()) {
				return result;
			} else {
				LOGGER.error("Image {} loading error", imagePath, result.getException());
			}
		} else {
			LOGGER.error("No image {} available at {}", name, imagePath);
		}
		return missingImage(size);
	}

	/**
	 * Mark an image to be definitely removed after a flush of this image store.
	 * 
	 * @param name the image name
	 */
	void trashImage(String name) {
		trashedImages.add(name);
	}

	/**
	 * Delete the image file if exists.
	 * 
	 * @param name the image name
	 */
	private void deleteFile(String name) {
		var imagePath = getImagePath(name);
		try {
			Files.deleteIfExists(imagePath);
		} catch (IOException exc) {
			LOGGER.error("Unable to delete the image : {}", exc.getMessage());
		}
	}

	/**
	 * After a modify, update the actual content of this ImageStore.
	 * 
	 * @param validateChanges if {@code true}, delete the trashed image files,
	 *                        otherwise, delete the added image files
	 */
	void flush(boolean validateChanges) {
		if (validateChanges) {
			for (var imageName : trashedImages) {
				deleteFile(imageName);
			}
		} else {
			for (var imageName : addedImages) {
				deleteFile(imageName);
			}
		}
		addedImages.clear();
		trashedImages.clear();
	}
}
