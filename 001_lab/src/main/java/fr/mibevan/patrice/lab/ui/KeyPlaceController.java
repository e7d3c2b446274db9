/*
 * Edits one movement key as a focusable button. A key press that has display text is stored into
 * the given key code property, and a synthetic Tab press is then fired. The button label follows
 * the property, and an "invalid" CSS pseudo-class follows the supplied binding.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.KeyCodesConfig;

import java.util.MissingResourceException;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * A place to edit a "move key".
 */
class KeyPlaceController {

	private static final PseudoClass INVALID_PSEUDO_CLASS = PseudoClass.getPseudoClass("invalid");

	private final Button view = new Button();

	private final BooleanProperty invalidProperty = new SimpleBooleanProperty();

	KeyPlaceController(ObjectProperty<KeyCode> keyCodeProperty, ObjectBinding<Boolean> invalidBinding) {
		view.getStyleClass().add("key");
		view.setOnMouseClicked(event -> view.requestFocus());
		view.setOnKeyPressed(event -> {
			var typedCode = event.getCode();
			// Keys whose text is empty are ignored and left unconsumed.
			if (!getKeyText(typedCode).isEmpty()) {
				keyCodeProperty.setValue(typedCode);
				event.consume();
				// The synthetic Tab key press goes through the same event route as a typed Tab, so
				// focus traversal can move on to the next key place.
				view.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.TAB.getName(),
						KeyCode.TAB, false, false, false, false));
			}
		});
		view.textProperty().bind(Bindings.createStringBinding(() -> getKeyText(keyCodeProperty.getValue()),
				keyCodeProperty));
		// The listener is registered before bind, so a bound initial value of true already sets
		// the pseudo-class.
		invalidProperty
				.addListener(observable -> view.pseudoClassStateChanged(INVALID_PSEUDO_CLASS, invalidProperty.get()));
		invalidProperty.bind(invalidBinding);
	}

	Control getView() {
		return view;
	}

	/**
	 * The bundle is looked up by the enum constant name, falling back to KeyCode.getName() when no
	 * entry exists.
	 */
	private static String getKeyText(KeyCode code) {
		try {
			return Resources.I18N_KEYCODE.getString(code.toString());
		} catch (MissingResourceException e) {
			return code.getName();
		}
	}

	/**
	 * Joins the text of each direction's key in Direction.DIRECTIONS order, with no separator.
	 */
	static String getKeysText(KeyCodesConfig keyCodesConfig, int keySetNumber) {
		return Direction.DIRECTIONS.stream()
				.map(dir -> getKeyText(keyCodesConfig.keyCodeProperty(keySetNumber, dir).getValue()))
				.collect(Collectors.joining());
	}
}
