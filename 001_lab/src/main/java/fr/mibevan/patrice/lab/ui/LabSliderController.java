/*
 * Builds a titled pane holding a slider and, below it, a row of labels spread across the width.
 * Callers place the view with getView() and read the current slider position with getValue().
 */
package fr.mibevan.patrice.lab.ui;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

class LabSliderController {

    private final TitledPane view;
    private final Slider slider;

    /**
     * Each label after the first is preceded by a growing filler, so three labels give label,
     * filler, label, filler, label. The fillers share the spare width and push the labels apart,
     * with the first and last labels at the edges. An empty list leaves the label row empty.
     */
    LabSliderController(String text, double min, double max, double value, List<Label> labels) {
        this.slider = new Slider(min, max, value);
        HBox labelBox = new HBox();
        for (Label label : labels) {
            if (!labelBox.getChildren().isEmpty()) {
                labelBox.getChildren().add(createFiller());
            }
            labelBox.getChildren().add(label);
        }

        BorderPane contentPane = new BorderPane();
        contentPane.setCenter(slider);
        contentPane.setBottom(labelBox);
        this.view = new TitledPane(text, contentPane);
        view.getStyleClass().addAll("titled-pane", "images-only-slider");
    }

    private static Label createFiller() {
        Label filler = new Label();
        filler.getStyleClass().add("filler");
        // ALWAYS growth lets every filler take an equal share of the extra width in the HBox.
        HBox.setHgrow(filler, Priority.ALWAYS);
        return filler;
    }

    Parent getView() {
        return view;
    }

    double getValue() {
        return slider.getValue();
    }
}
