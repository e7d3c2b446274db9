package fr.mibevan.patrice.lab.game;

import javafx.geometry.Dimension2D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to compute Lab geometry.
 */
public final class LabGeometry {
    private static final Logger LOGGER = LogManager.getLogger(LabGeometry.class);

    private static final int MAX_PIXELS = 250_000_000;

    private final int actorSize;
    private final int wallSize;
    private final int elementSize;
    private final int lineCount;
    private final int colCount;

    /**
     * Compute Lab geometry.
     *
     * @param enclPanelSize the enclosing panel size.
     * @param actorSize the actor size in pixels.
     * @param kidCount the number of kids.
     * @param monsterCount the number of monsters.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public LabGeometry(Dimension2D enclPanelSize, int actorSize, int kidCount, int monsterCount) {
        LOGGER.trace("Entering LabGeometry enclPanelSize={}", enclPanelSize);
        this.actorSize = actorSize;
        // The wall is actorSize / 8 rounded up, for example actorSize 20 gives wallSize 3 and
        // elementSize 23.
        this.wallSize = (this.actorSize + 7) / 8;
        this.elementSize = this.actorSize + this.wallSize;
        LOGGER.trace("actorSize={} wallSize={} elementSize={}", this.actorSize, this.wallSize, this.elementSize);
        double enclPanelSurface = enclPanelSize.getWidth() * enclPanelSize.getHeight();
        // The ratio is 1 unless the panel exceeds MAX_PIXELS. Above that, both sides shrink by the
        // same factor so the used area is about MAX_PIXELS.
        double adjustRatio = Math.sqrt(Math.min(enclPanelSurface, MAX_PIXELS) / enclPanelSurface);
        LOGGER.trace("adjustRatio={}", adjustRatio);
        // Ensures at least one line per kid and one more than the number of monsters.
        int minLineCount = Math.max(kidCount, monsterCount + 1);
        int minColCount = 3;
        this.lineCount = computeCount((int) (enclPanelSize.getHeight() * adjustRatio),
                minLineCount);
        this.colCount = computeCount((int) (enclPanelSize.getWidth() * adjustRatio),
                minColCount);
        LOGGER.trace("Exiting LabGeometry colCount={} lineCount={}", colCount, lineCount);
    }

    private int computeCount(int size, int minAlleyCount) {
        // Counts whole alley+wall elements that fit after the leading wall. The count is clamped
        // to 16383 so the result stays within a short. Example: size 500, wall 3, element 23 gives
        // 497 / 23 = 21 alleys. Math.clamp throws if the minimum exceeds 16383.
        int alleyCount = Math.clamp((size - wallSize) / elementSize, minAlleyCount, Short.MAX_VALUE / 2);
        // Every alley is surrounded by walls, so 21 alleys give 43 indices.
        return alleyCount * 2 + 1;
    }

    /**
     * Return the allays + walls size (in pixels).
     *
     * @return {@link #actorSize} plus {@link #wallSize}.
     */
    public int getElementSize() {
        return elementSize;
    }

    /**
     * Return the offset of a specific element in the lab.
     *
     * @param index a line or col index in the lab.
     * @return the line or col offset of the specific element in th lab.
     */
    public int getOffset(int index) {
        // Even indices are walls and odd indices are alleys. With wall 3 and element 23, index 3
        // starts at 1 * 23 + 3 = 26.
        return index / 2 * elementSize + (index & 1) * wallSize;
    }

    /**
     * Return the size of a specific element in the lab.
     *
     * @param index a line or col index in the lab.
     * @return the line or col size of the specific element in th lab.
     */
    public int getSize(int index) {
        return (index & 1) != 0 ? actorSize : wallSize;
    }

    /**
     * Return the number of lines.
     *
     * @return {@link #lineCount}.
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * Return the number of columns.
     *
     * @return {@link #colCount}.
     */
    public int getColCount() {
        return colCount;
    }
}
