/*
 * Splits the lab display into square parts of 1 << partSizeShift cells, each drawn by its own
 * LabPartController on one shared Pane, and routes cell repaint requests to the part holding the
 * cell. The constructor only sizes the pane and computes the part layout; the parts are created by
 * setGameData, which must therefore run before needRepaint can find a part. A change of the
 * config's time property marks every part for repaint, and repaintNow draws all of them.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.lab.game.GameData;
import fr.mibevan.patrice.lab.game.ICellDisplayer;
import fr.mibevan.patrice.lab.game.LabGeometry;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the lab paned view.
 */
class GamePaneController implements ICellDisplayer {

    private static final Logger LOGGER = LogManager.getLogger(GamePaneController.class);

    private final LabGeometry labGeometry;

    private final ImageManager imageManager;

    /**
     * The part side is 1 << partSizeShift cells, so a cell index maps to its part index by a right
     * shift.
     */
    private final int partSizeShift;

    private final int partColCount;

    private final Pane view = new Pane();

    private final List<LabPartController> parts;

    GamePaneController(LabGeometry labGeometry, Config config, ImageManager imageManager) {
        LOGGER.trace("Entering GamePaneController");

        this.labGeometry = labGeometry;
        this.imageManager = imageManager;

        partSizeShift = computePartSizeShift();
        int partSize = 1 << partSizeShift;
        // Ceiling division lets a partial last part cover leftover columns: 100 columns with
        // 16-cell parts give 7 part columns, the last holding 4.
        partColCount = (labGeometry.getColCount() + partSize - 1) / partSize;
        int partLineCount = (labGeometry.getLineCount() + partSize - 1) / partSize;
        LOGGER.trace("Using {} parts in {} lines of {} columns", partLineCount * partColCount, partLineCount, partColCount);
        parts = new ArrayList<>(partLineCount * partColCount);

        view.getStyleClass().addAll("pane", "game");
        // The offset of the index just past the last column or line is used as the pane's full
        // pixel width or height.
        int width = labGeometry.getOffset(labGeometry.getColCount());
        int height = labGeometry.getOffset(labGeometry.getLineCount());
        view.setMaxWidth(width);
        view.setMaxHeight(height);

        // When time changes do a full repaint
        config.changeTimeProperty().addListener((observable, oldTime, newTime) -> needFullRepaint());

        LOGGER.trace("Exiting GamePaneController");
    }

    Pane getView() {
        return view;
    }

    private int computePartSizeShift() {
        // Initial part size derived from the lab dimensions
        int partSize1 = (int) Math.sqrt(labGeometry.getLineCount()/64.0 * labGeometry.getColCount());
        // limit the part size so that a part is at most 65536 pixels in each direction
        int partSize2 = Math.min((256 * 256) / labGeometry.getElementSize(), partSize1);
        // but not below 2
        int partSize3 = Math.max(2, partSize2);
        // reverse to get the number of bits (floor of log2)
        int result = 31 - Integer.numberOfLeadingZeros(partSize3);
        LOGGER.trace("partSizeShift={} => partSize={}", result, 1 << result);
        return result;
    }

    private LabPartController getPart(int line, int col) {
        int partLine = line >> partSizeShift;
        int partCol = col >> partSizeShift;
        return parts.get(partLine * partColCount + partCol);
    }

    private void needFullRepaint() {
        // Before setGameData the list is empty, so a time change then does nothing.
        parts.forEach(LabPartController::needRepaint);
    }

    @Override
    public void setGameData(GameData theGameData) {
        // Both the list and the pane are emptied, so new game data never leaves parts from the
        // previous data on screen.
        parts.clear();
        view.getChildren().clear();

        int partSize = 1 << partSizeShift;

        for (int lBase=0; lBase<labGeometry.getLineCount(); lBase+=partSize) {
            // The last part in each direction is clipped to the cells that remain: 100 lines with
            // 16-line parts leave 4 lines for the seventh part.
            int lCount = Math.min(partSize, labGeometry.getLineCount() - lBase);
            for (int cBase=0; cBase<labGeometry.getColCount(); cBase+=partSize) {
                int cCount = Math.min(partSize, labGeometry.getColCount() - cBase);
                LabRectangle partRect = new LabRectangle(lBase, cBase, lCount, cCount);
                // Create
                LabPartController part = new LabPartController(labGeometry, theGameData, imageManager, partRect);
                // Register a reference for external access
                parts.add(part);
                // Add to "pane" to draw it
                view.getChildren().add(part.getView());
            }
        }
    }

    @Override
    public void needRepaint(final int line, final int column) {
        getPart(line, column).needRepaint();
    }

    @Override
    public void repaintNow() {
        parts.forEach(LabPartController::repaintNow);
    }
}
