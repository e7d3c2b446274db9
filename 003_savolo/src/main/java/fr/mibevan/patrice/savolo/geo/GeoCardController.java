/*
 * Shows a card image with two overlay panes above it, one for greyed-out parts in black and one
 * for coloured answer marks. The constructor builds one shape per part, keeps the selected parts'
 * shapes in a map for hit-testing and results, and paints the rest black. A click anywhere on the
 * stack is mapped to the first selected part whose shape contains the point, and that part is
 * passed to the click handler. displayQuestion clears the answer marks, and displayResponse adds
 * the expected part in green and a different clicked part in red.
 */
package fr.mibevan.patrice.savolo.geo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

class GeoCardController
{
    private final Map<GeoResources.Part, Shape> part2shape = new HashMap<>();

    private final ImageView imageView = new ImageView();
    private final Pane blackParts = new Pane();
    private final Pane resultParts = new Pane();

    /**
     * The order of the children sets the stacking: the image is at the bottom, black parts are
     * over it, and answer marks are on top.
     */
    private final StackPane stackPane = new StackPane(imageView, blackParts, resultParts);

    GeoCardController(Image cardImage, List<GeoResources.Part> parts, Set<String> selectedParts,
                      Consumer<GeoResources.Part> clickHandler)
    {
        imageView.setImage(cardImage);
        stackPane.getStyleClass().addAll("stack-pane");
        // Min, preferred and max size all equal the image size, so the pane is never stretched and
        // click coordinates stay in the same space as the shapes built from the image.
        stackPane.setMinSize(cardImage.getWidth(), cardImage.getHeight());
        stackPane.setPrefSize(cardImage.getWidth(), cardImage.getHeight());
        stackPane.setMaxSize(cardImage.getWidth(), cardImage.getHeight());
        stackPane.setOnMouseClicked(event -> findPart(event).ifPresent(clickHandler));
        buildShapes(cardImage, parts, selectedParts);
    }

    Parent getContent()
    {
        return stackPane;
    }

    void buildShapes(Image cardImage, List<GeoResources.Part> parts, Set<String> selectedParts)
    {
        GeoShapeBuilder shapeBuilder = new GeoShapeBuilder(cardImage);
        for (GeoResources.Part part : parts) {
            Shape shape = buildShape(shapeBuilder, part.physic);
            // An empty selection means every part is selected, the same rule as
            // GeoConfig.selectedPart. Unselected parts are never put in the map, so clicks on them
            // find no part and they can never be shown as answers.
            if (selectedParts.isEmpty() || selectedParts.contains(part.toString())) {
                part2shape.put(part, shape);
            } else {
                shape.setFill(Color.BLACK);
                blackParts.getChildren().add(shape);
            }
        }
    }

    private static Shape buildShape(GeoShapeBuilder shapeBuilder, GeoResources.Physic physic)
    {
        // The copy lets the first point be removed without touching the physic's own list.
        // removeFirst throws if there are no included points, so each part needs at least one.
        List<GeoShapeBuilder.Vect> includedPoints = new ArrayList<>(physic.includedPoints());
        Shape result = shapeBuilder.buildShape(includedPoints.removeFirst());
        for (GeoShapeBuilder.Vect vect : includedPoints) {
            // The shape is the union of the shapes for the included points, minus the shapes for
            // the excluded points.
            result = Shape.union(result, shapeBuilder.buildShape(vect));
        }
        for (GeoShapeBuilder.Vect point : physic.excludedPoints()) {
            result = Shape.subtract(result, shapeBuilder.buildShape(point));
        }
        return result;
    }

    void displayQuestion()
    {
        resultParts.getChildren().clear();
    }

    void displayResponse(GeoResources.Part theExpectedPart, GeoResources.Part theClickedPart)
    {
        // The lookup gives null for a part that is not selected, and then nothing is drawn.
        Shape okShape = part2shape.get(theExpectedPart);
        if (okShape != null) {
            okShape.setFill(Color.GREEN);
            resultParts.getChildren().add(okShape);
        }
        // Parts are compared by reference. When they match, only the green mark is drawn.
        if (theExpectedPart != theClickedPart) {
            Shape koShape = part2shape.get(theClickedPart);
            if (koShape != null) {
                koShape.setFill(Color.RED);
                resultParts.getChildren().add(koShape);
            }
        }
    }

    private Optional<GeoResources.Part> findPart(MouseEvent event)
    {
        // Entries come in HashMap order, so if two selected shapes overlap, which part wins a
        // click there is not defined.
        return
            part2shape
                .entrySet()
                .stream()
                .filter(e -> e.getValue().contains(event.getX(), event.getY()))
                .map(Map.Entry::getKey)
                .findFirst();
    }

}
