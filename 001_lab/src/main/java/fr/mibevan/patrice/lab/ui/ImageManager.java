package fr.mibevan.patrice.lab.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.image.Image;

/**
 * A manager for image resources :
 * <ul>
 * <li>access to the underlying {@link ImageStore}</li>
 * <li>several sizes of predefined resource images (keyed with their file
 * name)</li>
 * <li>a cache of resized images found in the resources or in the underlying
 * {@link ImageStore}</li>
 * </ul>
 */
final class ImageManager {

	private final ImageStore imageStore;

	/**
	 * Cache keyed by size, then by name. Entries are never evicted, so a placeholder cached for a
	 * missing image stays cached.
	 */
	private final Map<Integer, Map<String, Image>> resizedImages = new HashMap<>();

	ImageManager(ImageStore imageStore) {
		this.imageStore = imageStore;
	}

	ImageStore getImageStore() {
		return imageStore;
	}

	/**
	 * @param name image file name
	 * @return an image sized 32 pixels (retrieved from a predefined resource or
	 *         built from the underlying ImageStore).
	 */
	Image getImage32(String name) {
		return getImage(name, 32);
	}

	/**
	 * @param name image file name
	 * @param size image width and height
	 * @return the image sized {@code size} pixels (retrieved from a predefined
	 *         resource or built from the underlying ImageStore).
	 */
	Image getImage(String name, int size) {
		var imageMap = resizedImages.computeIfAbsent(size, integer -> new HashMap<>());
		return imageMap.computeIfAbsent(name, imageName -> loadImage(imageName, size));
	}

	/**
	 * A bundled resource under "image/" takes precedence over a stored image with the same name.
	 */
	private Image loadImage(String name, int size) {
		return Optional.ofNullable(ImageManager.class.getResource("image/" + name))
				.map(url -> new Image(url.toString(), size, size, false, true))
				.orElseGet(() -> imageStore.loadImage(name, size));
	}
}
