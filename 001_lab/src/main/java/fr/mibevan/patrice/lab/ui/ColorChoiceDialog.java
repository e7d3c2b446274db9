/*
 * Shows a grid of color swatches and returns the picked color as the dialog result. Every color is
 * snapped to a grid cell by rowColumnFor and rebuilt by colorFor, so the used colors and the
 * initial color are compared as grid colors. Used colors other than the initial one become crossed
 * swatches with no action. Clicking an enabled swatch puts the color from the button's user data
 * into newColorProperty; the "new" label's background follows that property, and OK returns it.
 * The constructor must fill disabledColors before createColorGrid reads it, and must build the
 * grid before selectSwatch searches it.
 */
package fr.mibevan.patrice.lab.ui;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A dedicated dialog to select a new color among a grid of swatches:
 * 18 hues in columns (one every 20º) and 9 shades in rows (3 saturations for each of 3 brightnesses).
 */
class ColorChoiceDialog extends Dialog<Color> {

    private static final int SAT_NUMBER = 3;
    private static final int BRI_NUMBER = 3;
    /**
     * Rows are grouped by brightness, and each group holds SAT_NUMBER saturations, so row 4 is
     * brightness step 1 with saturation step 1.
     */
    private static final int ROW_NUMBER = SAT_NUMBER * BRI_NUMBER;
    private static final int COL_NUMBER = 18;

    /**
     * Side in pixels of each enabled swatch rectangle; the cross on disabled swatches uses fixed
     * coordinates inside this same 20-pixel box.
     */
    private static final int SIZE = 20;

    /**
     * Being static, each tooltip is a single instance shared by every button of its kind, and its
     * text is read from the bundle when the class is initialized.
     */
    private static final Tooltip TOOLTIP_PERMITTED =
        new Tooltip(Resources.I18N.getString("options.colors.permitted.tooltip"));

    private static final Tooltip TOOLTIP_FORBIDDEN =
        new Tooltip(Resources.I18N.getString("options.colors.forbidden.tooltip"));

    private final GridPane colorGrid;

    /**
     * Snapped grid colors that cannot be chosen; grid cells are matched against them with
     * Color.equals, which only works because both sides are built by colorFor.
     */
    private final List<Color> disabledColors;

    /**
     * Holds the current selection; it starts as the raw old color and selectSwatch then replaces
     * it with the snapped grid color.
     */
    private final ObjectProperty<Color> newColorProperty;

    /**
     * Shows the dialog to select a new color.
     *
     * @param owner         the parent dialog window
     * @param usedColors    the list of colors that are already given and must not be selectable
     * @param initialColor  the initial required color
     *
     * @return the color chosen or an empty value if canceled
     */
    static Optional<Color> showAndWait(Window owner, ObservableList<Color> usedColors, Color initialColor) {
        ColorChoiceDialog colorChoiceDialog = new ColorChoiceDialog(usedColors, initialColor);
        // The owner is set before showAndWait, which blocks until the dialog closes and yields the
        // result converter's value, wrapped in an Optional.
        colorChoiceDialog.initOwner(owner);
        return colorChoiceDialog.showAndWait();
    }

    private ColorChoiceDialog(ObservableList<Color> usedColors, Color oldColor) {
        // The old color is snapped as well, so it is removed from the used colors even when the
        // list holds it unsnapped; this keeps the current color selectable.
        Color oc = colorFor(rowColumnFor(oldColor));
        disabledColors = usedColors.stream()
            .map(c -> colorFor(rowColumnFor(c)))
            .filter(c -> !c.equals(oc))
            .toList();

        newColorProperty = new SimpleObjectProperty<>(oldColor);

        setTitle(Resources.I18N.getString("options.colors.title"));
        getDialogPane().setHeader(null);

        BorderPane contentPane = new BorderPane();
        contentPane.getStyleClass().add("color-dialog-content");
        getDialogPane().setContent(contentPane);

        // colorFor(ActionEvent) reads the color from the source button's user data, and an event
        // whose source carries no Color leaves the selection unchanged.
        colorGrid = createColorGrid(event -> colorFor(event).ifPresent(newColorProperty::set));
        contentPane.setCenter(colorGrid);

        Label oldColorLabel = new Label(Resources.I18N.getString("options.colors.old.text"));
        // This label keeps the exact original color, while the new label shows the snapped color
        // once selectSwatch has run.
        oldColorLabel.setBackground(new Background(new BackgroundFill(oldColor, null, null)));
        HBox.setHgrow(oldColorLabel, Priority.ALWAYS);

        Label newColorLabel = new Label(Resources.I18N.getString("options.colors.new.text"));
        // The binding rebuilds the background on every change of newColorProperty, so the label
        // follows each click with no explicit listener.
        newColorLabel.backgroundProperty().bind(Bindings.createObjectBinding(
            () -> new Background(new BackgroundFill(newColorProperty.get(), null, null)), newColorProperty));
        HBox.setHgrow(newColorLabel, Priority.ALWAYS);

        HBox bottomPane = new HBox(oldColorLabel, new FontIcon("fa-chevron-right:32"), newColorLabel);
        bottomPane.getStyleClass().add("summary-hbox");
        contentPane.setBottom(bottomPane);

        // Create OK button only (no Cancel button).
        getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        // Any button other than OK maps to null, which showAndWait returns as an empty Optional.
        setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    return newColorProperty.get();
                } else {
                    return null;
                }
        });

        // Show selection
        selectSwatch(oldColor);
    }

    /**
     * Records container for the row and column indexes of a color.
     */
    private record RowColumn(int row, int column) {}

    private static Optional<Color> colorFor(ActionEvent event) {
        Object source = event.getSource();
        // Pattern matching yields empty when the source is not a Node or its user data is not a
        // Color.
        if (source instanceof Node node && node.getUserData() instanceof Color color) {
            return Optional.of(color);
        } else {
            return Optional.empty();
        }
    }

    private GridPane createColorGrid(EventHandler<ActionEvent> handler) {
        final GridPane grid = new GridPane();
        grid.getStyleClass().add("grid-pane");

        for (int r = 0; r < ROW_NUMBER; r++) {
            for (int c = 0; c < COL_NUMBER; c++) {
                Color color = colorFor(r, c);

                // Each cell's color comes from the same colorFor(row, column) used to snap the
                // used colors, so equal cells compare equal.
                boolean disabled = disabledColors.contains(color);
                Button button = new Button();
                button.getStyleClass().add("color-swatch");
                button.setUserData(color);
                if (disabled) {
                    // The two diagonals, (3,3)–(17,17) and (3,17)–(17,3), cross inside the
                    // 20-pixel swatch and are stroked in the swatch's own color.
                    List<Line> lines = List.of(
                        new Line(3.0, 3.0, 17.0, 17.0),
                        new Line(3.0, 17.0, 17.0, 3.0));
                    for (Line line : lines) {
                        line.setStrokeWidth(5);
                        line.setStrokeLineCap(StrokeLineCap.ROUND);
                        line.setStroke(color);
                    }
                    button.setGraphic(new Group(lines.toArray(new Node[0])));
                    button.setTooltip(ColorChoiceDialog.TOOLTIP_FORBIDDEN);
                    // Disabled buttons get no action handler and take no keyboard focus, so a
                    // click on them changes nothing and tabbing skips them.
                    button.setFocusTraversable(false);
                } else {
                    button.setGraphic(new Rectangle(SIZE, SIZE, color));
                    button.setTooltip(ColorChoiceDialog.TOOLTIP_PERMITTED);
                    button.setOnAction(handler);
                }

                // GridPane.add takes the column before the row; getSwatchFor reads the position
                // back with getRowIndex and getColumnIndex.
                grid.add(button, c, r);
            }
        }

        return grid;
    }

    private void selectSwatch(Color color) {
        // Update color (received value is replaced by the closest grid color)
        RowColumn rc = rowColumnFor(color);
        // A hue of 95 gives column 5, since 95 / 360 × 18 = 4.75 rounds to 5, so the stored hue
        // becomes 100.
        newColorProperty.set(colorFor(rc.row(), rc.column()));
        // Show corresponding node
        getSwatchFor(rc).ifPresent(node -> Platform.runLater(node::requestFocus));
    }

    private Optional<Node> getSwatchFor(RowColumn rc) {
        // Every child was placed with grid.add, so both indexes are set and unbox for the
        // comparison; with one button per cell there is at most one match.
        return colorGrid.getChildren().stream()
            .filter(n -> GridPane.getRowIndex(n) == rc.row()
                      && GridPane.getColumnIndex(n) == rc.column())
            .findAny();
    }

    private static Color colorFor(RowColumn rc) {
        return colorFor(rc.row(), rc.column());
    }

    private static Color colorFor(int row, int column) {
        // Hue steps by 20 degrees, for example column 9 gives 180.
        double h = (360.0 * column) / COL_NUMBER;
        int sat = row % SAT_NUMBER;
        int bri = row / SAT_NUMBER;
        // Saturation steps are 1.0, 0.75 and 0.5, and brightness steps are 1.0, 0.84 and 0.68; row
        // 5 gives saturation 0.5 (5 % 3 = 2) and brightness 0.84 (5 / 3 = 1).
        double s = 1.0 - sat * 0.25;
        double b = 1.0 - bri * 0.16;
        return Color.hsb(h, s, b);
    }

    private static RowColumn rowColumnFor(Color color) {
        // The hue wraps, so a hue close to 360 lands on column 0, the red at 0. The clamps keep
        // the other indexes inside the grid: low saturation or brightness lands on the last shade.
        int column = (int) Math.round(color.getHue() / 360.0 * COL_NUMBER) % COL_NUMBER;
        // Saturation 0.6 gives 0.4 / 0.25 = 1.6, which rounds to 2; saturation 0.1 gives 3.6,
        // which rounds to 4 and is clamped to 2.
        int sat = Math.min((int) Math.round((1.0 - color.getSaturation()) / 0.25), SAT_NUMBER - 1);
        int bri = Math.min((int) Math.round((1.0 - color.getBrightness()) / 0.16), BRI_NUMBER - 1);
        // Brightness 0.9 gives 0.1 / 0.16 = 0.625, which rounds to 1; with saturation step 2 that
        // is row 1 × 3 + 2 = 5, and a hue of 350 gives 17.5, which rounds to 18 and wraps to
        // column 0.
        int row = bri * SAT_NUMBER + sat;
        return new RowColumn(row, column);
    }
}
