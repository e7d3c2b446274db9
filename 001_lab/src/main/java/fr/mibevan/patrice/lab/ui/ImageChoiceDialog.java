/*
 * Shows a modal grid of actor image swatches, lets the user add images by file chooser or
 * drag-and-drop and trash user-added ones, and returns the picked name on OK. The observable
 * imageNames list drives the TilePane: its listener creates or drops swatch buttons, and selecting
 * a swatch fires it, which sets newImageNameProperty. The remove button and the "new image"
 * preview are both bound to that property. New files go through ImageStore.storeImage, while
 * removals only mark the name in the store's trash set, so the file stays on disk until
 * ImageStore.flush runs.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.ActorConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A dialog to choose an actor image.
 */
class ImageChoiceDialog extends Dialog<String> {

	private static final Logger LOGGER = LogManager.getLogger(ImageChoiceDialog.class);

	/**
	 * The file chooser filter uses these globs, and the drop handler uses the derived suffixes:
	 * "*.png" becomes ".png", which is compared against the lowercased file name.
	 */
	private static final String[] SUPPORTED_IMAGE_GLOBS = { "*.png", "*.jpg", "*.gif", "*.bmp" };
	private static final List<String> SUPPORTED_IMAGE_SUFFIXES = Arrays.stream(SUPPORTED_IMAGE_GLOBS)
			.map(g -> g.replace("*", "").toLowerCase()).toList();

	/**
	 * A single static Tooltip instance is shared by every swatch button.
	 */
	private static final Tooltip IMAGE_TOOLTIP = new Tooltip(Resources.I18N.getString("options.images.swatch.tooltip"));

	private final ImageManager imageManager;
	/**
	 * Names already used by other actors: their swatches are disabled unless the name equals
	 * oldImageName, and they cannot be removed.
	 */
	private final List<String> usedImageNames;
	private final String oldImageName;

	/**
	 * Holds the current selection, starting at oldImageName; it changes only when a swatch button
	 * fires.
	 */
	private final StringProperty newImageNameProperty;

	/**
	 * Every add to or removal from this list is mirrored in tilePane by imageNamesChangeListener.
	 */
	private final ObservableList<String> imageNames = FXCollections.observableArrayList();
	private final TilePane tilePane = new TilePane();

	/**
	 * Blocks until the dialog closes, and gives an empty Optional when the result converter
	 * returns null.
	 */
	static Optional<String> showAndWait(Window owner, ImageManager imageManager, List<String> usedImageNames,
			String oldImageName, Color color) {
		var imageChoiceDialog = new ImageChoiceDialog(imageManager, usedImageNames, oldImageName, color);
		imageChoiceDialog.initOwner(owner);
		return imageChoiceDialog.showAndWait();
	}

	private ImageChoiceDialog(ImageManager imageManager, List<String> usedImageNames, String oldImageName, Color color) {
		this.imageManager = imageManager;
		this.usedImageNames = usedImageNames;
		this.oldImageName = oldImageName;
		newImageNameProperty = new SimpleStringProperty(oldImageName);
		createView(color);
	}

	private void createView(Color color) {
		setTitle(Resources.I18N.getString("options.images.title"));
		getDialogPane().setHeader(null);
		// The listener is attached before the initial addAll calls so the default and stored names
		// also get buttons; each addAll also selects its last added name.
		imageNames.addListener(this::imageNamesChangeListener);
		imageNames.addAll(ActorConfig.getDefaultImageNames());
		imageNames.addAll(imageManager.getImageStore().getImageNames());
		tilePane.getStyleClass().add("image-tile-pane");
		var scrollPane = new ScrollPane(tilePane);
		scrollPane.getStyleClass().add("image-scroll-pane");
		Button createButton = new Button(Resources.I18N.getString("options.images.button.create.text"));
		createButton.setTooltip(new Tooltip(Resources.I18N.getString("options.images.button.create.tooltip")));
		createButton.setOnAction(event -> onCreate());
		Button removeButton = new Button(Resources.I18N.getString("options.images.button.remove.text"));
		removeButton.setTooltip(new Tooltip(Resources.I18N.getString("options.images.button.remove.tooltip")));
		// Only images that are neither defaults nor in use can be trashed.
		removeButton.disableProperty().bind(Bindings.createBooleanBinding(
				() -> isPredefinedOrUsed(newImageNameProperty.get()), newImageNameProperty));
		removeButton.setOnAction(event -> onRemove());
		HBox buttonHBox = new HBox(createButton, removeButton);
		buttonHBox.getStyleClass().add("button-hbox");
		// Both previews use the actor's color as background so the images are seen as they will
		// appear.
		var colorBackground = new Background(new BackgroundFill(color, null, null));
		// The old preview is fixed, while the new one is recomputed on each selection change;
		// ImageManager caches each name per size, here 64.
		var oldImageView = new ImageView(imageManager.getImage(oldImageName, 64));
		var oldImageLabel = new Label(Resources.I18N.getString("options.images.summary.old-image.text"), oldImageView);
		oldImageLabel.setBackground(colorBackground);
		HBox.setHgrow(oldImageLabel, Priority.ALWAYS);
		var newImageView = new ImageView();
		newImageView.imageProperty().bind(Bindings.createObjectBinding(
				() -> imageManager.getImage(newImageNameProperty.get(), 64), newImageNameProperty));
		var newImageLabel = new Label(Resources.I18N.getString("options.images.summary.new-image.text"), newImageView);
		newImageLabel.setBackground(colorBackground);
		HBox.setHgrow(newImageLabel, Priority.ALWAYS);
		var imageChoiceHBox = new HBox(oldImageLabel, new FontIcon("fa-chevron-right:32"), newImageLabel);
		imageChoiceHBox.getStyleClass().add("summary-hbox");
		VBox contentPane = new VBox(scrollPane, buttonHBox, imageChoiceHBox);
		contentPane.getStyleClass().add("image-dialog-content");
		getDialogPane().setContent(contentPane);
		contentPane.setOnDragOver(event -> {
			if (event.getDragboard().hasFiles())
				event.acceptTransferModes(TransferMode.COPY);
			event.consume();
		});
		// Files with unsupported suffixes are dropped first, and the drop counts as completed only
		// if at least one file was stored.
		contentPane.setOnDragDropped(event -> {
			boolean completed = false;
			if (event.getDragboard().hasFiles()) {
				List<File> imageFiles = event.getDragboard().getFiles().stream()
						.filter(ImageChoiceDialog::hasSupportedSuffix).toList();
				completed = addFiles(imageFiles);
			}
			event.setDropCompleted(completed);
			event.consume();
		});
		getDialogPane().getButtonTypes().addAll(ButtonType.OK);
		setResultConverter(dialogButton -> {
			if (dialogButton == ButtonType.OK) {
				return newImageNameProperty.get();
			} else {
				return null;
			}
		});
		// Deferred so it runs after the initial addAll calls, which left the last added swatch
		// selected. It restores oldImageName as the selection; findButton throws if that name has
		// no swatch.
		Platform.runLater(() -> select(findButton(oldImageName)));
	}

	/**
	 * Removed names lose their button, and if the removed name was the selection, the selection
	 * falls back to oldImageName's button. Each added name gets a button, and the last one added
	 * becomes the selection, so dropping two files selects the second. Selection happens once,
	 * after all changes are processed.
	 */
	private void imageNamesChangeListener(ListChangeListener.Change<? extends String> c) {
		Button buttonToSelect = null;
		while (c.next()) {
			for (String imageName : c.getRemoved()) {
				tilePane.getChildren().remove(findButton(imageName));
				if (imageName.equals(newImageNameProperty.get())) {
					buttonToSelect = findButton(oldImageName);
				}
			}
			for (String imageName : c.getAddedSubList()) {
				buttonToSelect = createImageButton(imageName);
				tilePane.getChildren().add(buttonToSelect);
			}
		}
		if (buttonToSelect != null) {
			select(buttonToSelect);
		}
	}

	/**
	 * The name is stored as userData, which findButton matches against.
	 */
	private Button createImageButton(String imageName) {
		var button = new Button();
		button.getStyleClass().add("image-swatch");
		button.setGraphic(new ImageView(imageManager.getImage32(imageName)));
		button.setUserData(imageName);
		// only oldImageName can be reused
		button.setDisable(usedImageNames.contains(imageName) && !oldImageName.equals(imageName));
		button.setTooltip(IMAGE_TOOLTIP);
		button.setOnAction(event -> newImageNameProperty.set(imageName));
		return button;
	}

	/**
	 * Searches the tiles linearly by userData and throws NoSuchElementException when no tile
	 * matches.
	 */
	private Button findButton(String imageName) {
		return (Button) tilePane.getChildren().stream().filter(tile -> tile.getUserData().equals(imageName)).findFirst()
				.orElseThrow();
	}

	/**
	 * Firing runs the same action as a mouse click, so the selection always flows through
	 * newImageNameProperty.
	 */
	private static void select(Button button) {
		button.requestFocus();
		button.fire();
	}

	/**
	 * Removing from the list first lets the listener drop the swatch and reselect oldImageName.
	 * The store then only marks the name as trashed.
	 */
	private void onRemove() {
		var nameToRemove = newImageNameProperty.get();
		LOGGER.trace("remove {}", nameToRemove);
		imageNames.remove(nameToRemove);
		imageManager.getImageStore().trashImage(nameToRemove);
	}

	/**
	 * The chooser returns null when cancelled.
	 */
	private void onCreate() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Resources.I18N.getString("options.images.file-chooser.title"));
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter(Resources.I18N.getString("options.images.file-chooser.filter-description"),
						SUPPORTED_IMAGE_GLOBS));
		List<File> files = fileChooser.showOpenMultipleDialog(getDialogPane().getScene().getWindow());
		if (files != null) {
			addFiles(files);
		}
	}

	/**
	 * Returns true if any file was stored. storeImage names files by the SHA-256 of the re-encoded
	 * 64-pixel PNG, so an image already on disk gives null and is skipped, unless it was trashed,
	 * in which case it is restored and listed again.
	 */
	private boolean addFiles(List<File> files) {
		LOGGER.trace("addFiles {}", files.size());
		boolean completed = false;
		for (File file : files) {
			String imageName = imageManager.getImageStore().storeImage(file);
			if (imageName != null) {
				LOGGER.trace("file {} => image name {}", file, imageName);
				imageNames.add(imageName);
				completed = true;
			} else {
				LOGGER.trace("file {} is ignored", file);
			}

		}
		return completed;
	}

	private boolean isPredefinedOrUsed(String name) {
		return ActorConfig.getDefaultImageNames().contains(name) || usedImageNames.contains(name);
	}

	/**
	 * Case-insensitive: "Photo.JPG" becomes "photo.jpg", which matches ".jpg".
	 */
	private static boolean hasSupportedSuffix(File file) {
		String fileName = file.getName().toLowerCase();
		return SUPPORTED_IMAGE_SUFFIXES.stream().anyMatch(fileName::endsWith);
	}
}
