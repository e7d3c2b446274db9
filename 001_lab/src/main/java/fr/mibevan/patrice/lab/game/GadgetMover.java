package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State machine to manage moving gadgets.
 * <p/>
 * The gadget to be moved are passed to the {@link #add(int)}.
 * Control is done with the {@link #animate(long)} method.
 */
class GadgetMover {
    private static final Logger LOGGER = LogManager.getLogger(GadgetMover.class);
    /**
     * A kid's trace is a leaved actor whose type is not monster; And stops at the first false, so
     * isLeavedActorMonster never sees a cell without a trace.
     */
    private static final CellOps.OpGetBool IS_A_KID_TO_FOLLOW = new CellOps.And(Cell::isLeavedActor,
            new CellOps.Not(Cell::isLeavedActorMonster));
    /**
     * A target holding a present actor or another gadget blocks the jump.
     */
    private static final CellOps.OpGetBool IS_OCCUPIED_ALLEY = new CellOps.Or(Cell::isPresentActor,
            Cell::isGadgetedAlley);
    private static final Random RANDOM = new Random();

    private final List<Integer> locs = new ArrayList<>();
    private final GameSession gameSession;
    private final Cells cells;
    private final MoveTime moveTime = new MoveTime(1_000_000_000L);

    GadgetMover(GameSession gameSession, Cells cells) {
        this.gameSession = gameSession;
        this.cells = cells;
    }

    /**
     * A location already tracked is ignored, so a gadget is not moved twice in one round.
     */
    void add(int loc) {
        if (!locs.contains(loc)) {
            locs.add(loc);
        }
    }

    /**
     * Postpones next move.
     */
    void pause() {
        moveTime.pause(0L);
    }

    /**
     * Moves the movable gadgets.
     * <p/>
     * A movable gadget lying on a kid's trace jumps two cells further in
     * the direction the kid left, if that cell is free.
     */
    void animate(long now) {
        // Comparing the difference rather than the values stays correct when the time counter
        // wraps past Long.MAX_VALUE.
        if (now - moveTime.getNextMove() >= 0) {
            LOGGER.trace("Move gadgets now");
            // Goes backwards because remove moves the last element into slot i, and that element
            // has already been handled this round.
            for (int i = locs.size() - 1; i >= 0; i--) {
                moveGadget(i);
            }
            moveTime.moveDone();
        }
    }

    private void moveGadget(int i) {
        int loc = locs.get(i);
        if (!cells.test(loc, Cell::isGadgetedAlley)) {
            remove(i);
        } else {
            int gadgetNumber = cells.getField(loc, Cell::getGadgetNumber);
            // Non-movable gadgets, and movable ones on about 10 rounds in 1024, stop being
            // tracked; the gadget itself stays in its cell.
            if (!Gadget.getGadget(gadgetNumber).isMovable() || RANDOM.nextInt(1024) < 10) {
                remove(i);
            } else if (cells.test(loc, IS_A_KID_TO_FOLLOW)) {
                int newLoc = Location.getRelLoc(loc, 2,
                        Direction.forOrdinal(cells.getField(loc, Cell::getLeavedActorDir)));
                // When blocked, or when the target is a wall or outside the grid, the gadget stays
                // put and is tried again next round.
                if (cells.test(newLoc, Cell::isAlley) && !cells.test(newLoc, IS_OCCUPIED_ALLEY)) {
                    cells.transform(loc, Cell::clearGadget);
                    gameSession.needRepaint(Location.getLine(loc), Location.getCol(loc));
                    cells.transform(newLoc, Cell::setGadgetNumber, gadgetNumber);
                    gameSession.needRepaint(Location.getLine(newLoc), Location.getCol(newLoc));
                    // Keeps tracking the gadget at its new place.
                    locs.set(i, newLoc);
                }
            }
        }
    }

    /**
     * Constant-time removal that does not keep list order; also works when i is the last index.
     */
    private void remove(int i) {
        // Replace by the last element, then drop the last one
        int last = locs.size() - 1;
        locs.set(i, locs.get(last));
        locs.remove(last);
    }
}
