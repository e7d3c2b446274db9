/*
 * GUI services a GameSession uses: cell display, messages, bindable preparation progress and lab
 * focus.
 */
package fr.mibevan.patrice.lab.game;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;

public interface IGui {

  ICellDisplayer getCellDisplayer();

  ColoredMessageConsumer getMessageDisplayer();

  DoubleProperty labProgressProperty();

  ReadOnlyBooleanProperty labFocusedProperty();
}
