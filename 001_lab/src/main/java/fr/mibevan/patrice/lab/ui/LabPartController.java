/*
 * Draws one rectangular block of lab cells onto its own JavaFX canvas. The constructor sizes the
 * canvas from the geometry offsets of the block's line and column counts, then moves it to the
 * offsets of the block's base line and column. Callers flag the block with needRepaint() and later
 * call repaintNow(). repaintNow() repaints every cell only if the flag was set, so repeated calls
 * cost nothing until the next needRepaint().
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.game.GameData;
import fr.mibevan.patrice.lab.game.LabGeometry;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Canvas to draw a part of lab.
 */
final class LabPartController {
    private final LabGeometry labGeometry;
    private final GameData gameData;
    private final ImageManager imageManager;
    private final Canvas canvas;
    private final LabRectangle partRect;
    /**
     * Starts true, so the first repaintNow() call paints the whole block.
     */
    private boolean repaintNeeded = true;

    LabPartController(LabGeometry labGeometry, GameData gameData, ImageManager imageManager, LabRectangle partRect) {
        this.labGeometry = labGeometry;
        this.gameData = gameData;
        this.imageManager = imageManager;
        this.partRect = partRect;

        int height = labGeometry.getOffset(partRect.lineCount());
        int width = labGeometry.getOffset(partRect.columnCount());
        // The canvas width is the offset of the column count and its height is the offset of the
        // line count, so the canvas ends where the cell just past the block would start.
        this.canvas = new Canvas(width, height);
        int x = labGeometry.getOffset(partRect.columnBase());
        int y = labGeometry.getOffset(partRect.lineBase());
        this.canvas.relocate(x, y);
    }

    Canvas getView() {
        return canvas;
    }

    void needRepaint() {
        repaintNeeded = true;
    }

    void repaintNow() {
        if (repaintNeeded) {
            // The flag is cleared before painting, so a needRepaint() that arrives during painting
            // still triggers the next repaint.
            repaintNeeded = false;

            // parcours de droite à gauche et de bas en haut
            for (int line = partRect.lineCount() - 1; line >= 0; line--) {
                for (int column = partRect.columnCount() - 1; column >= 0; column--) {
                    // dessiner la case
                    paintOneCell(line, column);
                }
            }
        }
    }

    private void paintOneCell(int line, int column) {
        // dessiner la case
        int cellsLine = partRect.lineBase() + line;
        int cellsCol = partRect.columnBase() + column;
        Color c = gameData.getColor(cellsLine, cellsCol);
        String imageName = gameData.getImageName(cellsLine, cellsCol);
        final int x = labGeometry.getOffset(column);
        final int y = labGeometry.getOffset(line);
        final int w = labGeometry.getSize(column);
        final int h = labGeometry.getSize(line);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(c);
        gc.fillRect(x, y, w, h);
        // A cell with no image name gets only its colour fill.
        if (imageName != null) {
            // The image is requested at the cell's width w and drawn with its top-left corner at
            // the cell's corner.
            gc.drawImage(imageManager.getImage(imageName, w), x, y);
        }
    }
}
