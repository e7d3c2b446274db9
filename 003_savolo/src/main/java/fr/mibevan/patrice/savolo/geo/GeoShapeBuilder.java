package fr.mibevan.patrice.savolo.geo;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

import org.jspecify.annotations.NonNull;

/** Builds a JavaFX Shape from a static image. */
public class GeoShapeBuilder {

    /**
     * Two colors are the same land when the sum of their R, G and B differences is under 16; alpha
     * is ignored. E.g. differences 5, 5, 5 (15) match, 6, 5, 5 (16) do not.
     */
    private static final int MAX_COLOR_DIFF = 16;

    private final PixelReader pixelReader;
    private final int width;
    private final int height;

    /**
     * Prepares the reading of the pixels of the given image, whose areas of a same color
     * can then be traced as polygons.
     * @param cardImage the map image
     */
    GeoShapeBuilder(Image cardImage) {
        pixelReader = cardImage.getPixelReader();
        width = (int) cardImage.getWidth();
        height = (int) cardImage.getHeight();
    }

    /**
     * Uses left-hand rule for tracing the polygon
     * @param startPoint The starting pixels, typically inside the searched area
     * @return A JavaFX shape
     */
    Shape buildShape(Vect startPoint) {
        // Vertices are pixel corners, pixel (x, y) spanning (x, y) to (x + 1, y + 1); a vertex is
        // added only at a turn.
        var polygon = new Polygon();

        Vect pixMan = new Vect(startPoint.x(), startPoint.y());
        // Every pixel is compared with this start color, not with its neighbour's.
        int landRGB = pixelReader.getArgb(startPoint.x(), startPoint.y());

        // pixMan is initially pointing EAST
        Dir direction = Dir.EAST;

        // find the "EAST" side of the land
        for (Vect pixInFront = pixMan.plus(direction.getDirection());
                !isAnotherLand(pixInFront, landRGB);
                pixInFront = pixInFront.plus(direction.getDirection())) {
            // Pixels outside the image count as another land, so this walk stops at the image edge
            // at the latest.
            pixMan = pixInFront;
        }

        // at the loop end, pixMan is the easternmost pixel of the land,
        // we then rotate the direction then facing SOUTH and then we put the pen at the left-hand of pixMan
        direction = direction.rotatedRight();
        // Facing SOUTH, the left side is EAST, which the walk just proved is not land, so the loop
        // invariant holds on entry.
        Vect polygonPenOrigin = pixMan.plus(direction.getLeftHand());
        Vect polygonPen = new Vect(polygonPenOrigin.x(), polygonPenOrigin.y());
        // At most one step per pixel, so the loop ends even if the pen never returns to its
        // origin; the polygon is then not closed.
        var remainingLoopCount = width * height;
        do {
            // invariants: pixMan is in the land, the pixel at its left is not
            var pixInFront = pixMan.plus(direction.getDirection());
            var left = direction.rotatedLeft();
            assert !isAnotherLand(pixMan, landRGB);
            assert isAnotherLand(pixMan.plus(left.getDirection()), landRGB);
            if (isAnotherLand(pixInFront, landRGB)) {
                // wall in front, turn right (pixMan and polygonPen not changed)
                polygon.getPoints().addAll((double) polygonPen.x(), (double) polygonPen.y());
                direction = direction.rotatedRight();
            } else {
                var pixInFrontThenLeft = pixInFront.plus(left.getDirection());
                if (isAnotherLand(pixInFrontThenLeft, landRGB)) {
                    // continue on the same direction
                    pixMan = pixInFront;
                } else { // no wall at the left after stepping forward
                    // turn left (pixMan and polygonPen change simultaneously)
                    polygon.getPoints().addAll((double) polygonPen.x(), (double) polygonPen.y());
                    // store the new direction
                    direction = left;
                    // move directly to the pixel in front then left
                    pixMan = pixInFrontThenLeft;
                }
            }

            // update the polygon pen left-hand to the new pixMan and loop until back at the origin
            // facing SOUTH: land touching itself at that corner brings the pen there with another
            // heading first
            polygonPen = pixMan.plus(direction.getLeftHand());
            --remainingLoopCount;
        } while (!(polygonPen.equals(polygonPenOrigin) && direction == Dir.SOUTH) && remainingLoopCount > 0);
        return polygon;
    }

    private boolean isAnotherLand(Vect pix, int landRGB) {
        return pix.x() < 0
                || pix.x() >= width
                || pix.y() < 0
                || pix.y() >= height
                || differentColors(landRGB, pixelReader.getArgb(pix.x(), pix.y()));
    }

    private static boolean differentColors(int color1, int color2) {
        int deltaR = Math.abs(((color1 >> 16) & 0xFF) - ((color2 >> 16) & 0xFF));
        int deltaG = Math.abs(((color1 >> 8) & 0xFF) - ((color2 >> 8) & 0xFF));
        int deltaB = Math.abs((color1 & 0xFF) - (color2 & 0xFF));
        return deltaR + deltaG + deltaB >= MAX_COLOR_DIFF;
    }

    /**
     * Constants are in clockwise order on screen (y grows downward); the rotations depend on it.
     * leftHand is the front-left corner of a pixel for that heading, e.g. EAST gives (1, 0), the
     * top-right corner.
     */
    enum Dir {
        EAST(new Vect(1, 0), new Vect(1, 0)),
        SOUTH(new Vect(0, 1), new Vect(1, 1)),
        WEST(new Vect(-1, 0), new Vect(0, 1)),
        NORTH(new Vect(0, -1), new Vect(0, 0));

        private static final @NonNull Dir[] DIRECTIONS = values();
        private final Vect vect;
        private final Vect leftHand;

        Dir(Vect dir, Vect leftHand) {
            this.vect = dir;
            this.leftHand = leftHand;
        }

        Dir rotatedRight() {
            return DIRECTIONS[(ordinal() + 1) % 4];
        }

        Dir rotatedLeft() {
            // +3 instead of -1 keeps the index non-negative.
            return DIRECTIONS[(ordinal() + 3) % 4];
        }

        Vect getDirection() {
            return vect;
        }

        Vect getLeftHand() {
            return leftHand;
        }
    }

    record Vect(int x, int y) {
        Vect plus(Vect other) {
            return new Vect(x + other.x, y + other.y);
        }
    }
}
