package fr.mibevan.patrice.lab3d.build;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntUnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All work happens in the constructor: random wall removal using LabColors as union-find, then
 * staircases between floors and one exit.
 */
public class LabyrinthBuilder {
    private static final Logger LOGGER = LogManager.getLogger(LabyrinthBuilder.class);

    private final LabPoint sizes;

    private final Labyrinth labyrinth;
    private final LabColors colors;
    /**
     * ThreadLocalRandom belongs to the thread that called current(); every use here happens inside
     * the constructor.
     */
    private final Random random = ThreadLocalRandom.current();

    /**
     * Partitioned in place: [0, unremovedCount) kept walls, the next removableCount entries
     * pending, the tail removed or used by staircases.
     */
    private final int[] removables;
    private int unremovedCount;
    private int removableCount;

    /**
     * Creates a labyrinth builder and builds a labyrinth.
     *
     * @param size the labyrinth size
     */
    public LabyrinthBuilder(int size) {
        LOGGER.debug("entering LabyrinthBuilder size={}", size);
        long startTime = System.currentTimeMillis();

        sizes = new LabPoint(size, 2 * size + 1, 2 * size + 1);

        // initialize the labyrinth structure
        labyrinth = new Labyrinth(size);
        colors = new LabColors(size);

        // Mixed-parity interior cells: size*(size-1) per line parity per floor; size=3 gives 12
        // per floor, 36 in all.
        removableCount = 2 * size * size * (size - 1);
        unremovedCount = 0;

        // initialize the removable walls
        removables = initRemovables();

        build();

        long durationMs = System.currentTimeMillis() - startTime;
        LOGGER.info("Labyrinth of size {} built in {} ms", size, durationMs);

        LOGGER.debug("exiting LabyrinthBuilder");
    }

    private int[] initRemovables() {
        LOGGER.debug("entering initRemovables removableCount={}", removableCount);

        // allocate the wall list
        final int[] theRemovables = new int[removableCount];

        // initialize the positions that may be removed
        int r = 0;
        for (int f=sizes.floor()-1; f>=0; f--) {
            for (int l=sizes.line()-2; l>0; l--) {
                for (int c=sizes.column()-2; c>0; c--) {
                    // Mixed parity selects walls between two rooms.
                    if ((l & 1) != (c & 1)) {
                        theRemovables[r++] = LabPoint.encode(f, l, c);
                    }
                }
            }
        }

        assert r == removableCount;
        LOGGER.debug("exiting initRemovables");
        return theRemovables;
    }

    private void build() {
        LOGGER.debug("entering build");

        // Staircases come first so removeWalls never processes their cells; linkFloorsMore then
        // works on the walls removeWalls kept.
        shuffleRemovables(random::nextInt);
        linkFloors();
        removeWalls();
        linkFloorsMore();
        labyrinth.setExitPos(createExit());

        // display information
        LOGGER.debug("LabPlace instance count {}", LabPlace.getInstanceCount());
        LOGGER.debug("Labyrinth:\n{}", labyrinth);

        // invariant check
        assert isEverythingConnected();

        LOGGER.debug("exiting build");
    }

    void shuffleRemovables(IntUnaryOperator randomProducer) {
        // randomly order the walls (because once they are processed they are never looked at again)
        LOGGER.debug("entering shuffleRemovables");

        // Fisher–Yates: randomProducer(n) must return a value in [0, n), as random::nextInt(n)
        // does.
        for (int i = removableCount-1; i>0; i--) {
            swapWalls(i, randomProducer.applyAsInt(i + 1));
        }

        LOGGER.debug("exiting shuffleRemovables");
    }

    private void swapWalls(int i, int j) {
        // swaps two removables
        var tmp = removables[i];
        removables[i] = removables[j];
        removables[j] = tmp;
    }

    private void linkFloors() {
        LOGGER.debug("entering linkFloors");
        assert unremovedCount == 0;

        // first remove wall for each floor
        // we do not treat the ceiling, because it is removed during the treatment of the below floor
        // this ensure that a floor is linked at least to another one, otherwise it means that the floor is disconnected from the rest of the labyrinth
        int lineOddness = random.nextInt(2);
        // Top pair first; size=1 runs no iteration.
        for (int f=sizes.floor()-2; f>=0; f--) {
            // find a removable pattern of the current floor
            int i0 = findRemovableAtFloor(f, lineOddness);
            int loc0 = removables[i0];
            LabPoint lp = LabPoint.decode(loc0);
            addStaircase(f, lp.line(), lp.column());

            // remove wall entry now
            swapWalls(i0, unremovedCount + removableCount-1);
            removableCount--;

            // remove associated ceiling wall entry
            int i1 = findLocationIndex(LabPoint.encode(f+1, lp.line(), lp.column()));
            // The ceiling entry is already out of range when the stair from the floor above used
            // the same position.
            if (i1 < unremovedCount + removableCount) {
                swapWalls(i1, unremovedCount + removableCount-1);
                removableCount--;
            }
            // else => the floor above was already treated
        }
        LOGGER.debug("exiting linkFloors");
    }

    private int findRemovableAtFloor(int f, int lineOddness) {
        for (int i=removables.length-1; i>=0; i--) {
            var lp = LabPoint.decode(removables[i]);
            if (lp.floor() == f && (lp.line() & 1) == lineOddness) {
                return i;
            }
        }

        throw new IllegalStateException("found no removable at floor " + f);
    }

    private int findLocationIndex(int loc) {
        for (int i=removables.length-1; i>=0; i--) {
            if (removables[i] == loc) {
                return i;
            }
        }

        throw new IllegalStateException("not found removable " + loc);
    }

    private void removeWalls() {
        LOGGER.debug("entering removeWalls removableCount={}", removableCount);

        // while there are removables, remove walls between alleys and link
        while (removableCount > 0) {
            // grab the first one (don't care)
            var loc = removables[unremovedCount];
            var lp = LabPoint.decode(loc);
            // An even line means the wall separates rooms at l-1 and l+1.
            var dir = (lp.line() & 1) == 0? Dir.LINE_PLUS_X : Dir.COLUMN_PLUS_Z; // (line & 1) != (column &1)
            if (colors.testAndRemove(lp.floor(), lp.line(), lp.column(), dir)) {
                // it's a success, create the alley and go to next
                labyrinth.setPlace(lp.floor(), lp.line(), lp.column(), LabPlace.getInstance(PlaceKind.ALLEY, dir));
                // Swap to the end of the pending range; the next pending entry then sits at the
                // same index.
                swapWalls(unremovedCount, unremovedCount + removableCount-1);
                removableCount--;
            } else {
                // could not remove: skip (but move it away from the removable list)
                unremovedCount++;
                // Growing the kept prefix already takes this entry out of the pending range.
                removableCount--;
            }
        }

        LOGGER.debug("exiting removeWalls");
    }

    private void linkFloorsMore() {
        LOGGER.debug("entering linkFloorsMore unremovedCount={}", unremovedCount);
        assert removableCount == 0;

        // Links are added whether or not both sides already share a set, so these staircases can
        // create loops.
        while (unremovedCount > 0) {
            int loc = removables[unremovedCount-1];
            var lp = LabPoint.decode(loc);
            // f0 is the lower floor of the pair, or -1 when neither neighbouring floor can take
            // the other half.
            int f0 = floorForStaircase(lp.floor(), lp.line(), lp.column());
            if (f0<0) {
                // impossible (obstacle of some sort), try next one
                unremovedCount--;
                continue;
            }
            // we found the other floor to work!
            addStaircase(f0, lp.line(), lp.column());
            unremovedCount--;

            // remove associated wall entry on the other floor
            int i1 = findLocationIndex(LabPoint.encode(f0+f0+1-lp.floor(), lp.line(), lp.column()));
            if (i1 < unremovedCount) {
                swapWalls(i1, unremovedCount-1);
                unremovedCount--;
            }
            // else => the other floor was already treated
        }

        LOGGER.debug("exiting linkFloorsMore");
    }

    /**
     * Only evaluated when assertions are enabled; cells that are not alleys are not checked.
     */
    private boolean isEverythingConnected() {
        // check that all alleys lead back to the outdoor through the same entity
        LOGGER.debug("entering invariantCheck");
        var exitPoint = labyrinth.getExitPos();
        int exitColor = colors.getColor(exitPoint.floor(), exitPoint.line(), exitPoint.column());
        for (int f=sizes.floor()-1; f>=0; f--) {
            for (int l=sizes.line()-2; l>0; l--) {
                for (int c=sizes.column()-2; c>0; c--) {
                    if (labyrinth.getPlace(f,l,c).getKind().isAlley()) {
                        if (colors.getColor(f,l,c) != exitColor) {
                            LOGGER.error("location not linked to the exit : f={} l={}, c={}", f, l, c);
                            return false;
                        }
                    }
                }
            }
        }

        LOGGER.debug("exiting invariantCheck");
        return true;
    }

    private int floorForStaircase(int f, int l, int c) {
        // look above and below
        int f0 = (f < sizes.floor()-1 && isStaircasePossible(labyrinth.getPlace(f+1,l,c))) ? f : -1;
        int f1 = (f > 0 && isStaircasePossible(labyrinth.getPlace(f-1,l,c))) ? f-1 : -1;

        // return the best choice or a random one
        if (f0 < 0) {
            return f1;
        } else if (f1 < 0) {
            return f0;
        } else {
            return random.nextBoolean() ? f0 : f1;
        }
    }

    private static boolean isStaircasePossible(LabPlace p) {
        // Walls, ceiling halves and existing staircases accept a staircase; plain alleys do not.
        return (!p.getKind().isAlley()) || p.getKind().isStaircase();
    }

    private void addStaircase(int f, int l, int c) {
        LOGGER.trace("creating staircase between floors {} and {} at l={} and c={}", f, f + 1, l, c);
        var p0 = labyrinth.getPlace(f,l,c);
        var p1 = labyrinth.getPlace(f+1,l,c);
        var dir = chooseStaircaseDir(p0, p1);
        labyrinth.setPlace(f,l,c, LabPlace.getInstance(p0.getKind().addStaircaseGround(), dir));
        labyrinth.setPlace(f+1,l,c, LabPlace.getInstance(p1.getKind().addStaircaseCeiling(), dir));

        // The ground half joins the room behind it on floor f and the room ahead on floor f+1, so
        // climbing follows dir.
        colors.linkTogether(f,l,c, f, l+dir.opposite().deltaLineX(), c+dir.opposite().deltaColumnZ());
        colors.linkTogether(f,l,c, f+1, l+dir.deltaLineX(), c+dir.deltaColumnZ());
    }

    private Dir chooseStaircaseDir(LabPlace p0, LabPlace p1) {
        // Reusing an existing half's direction keeps stacked staircases on one orientation.
        if (p0.getKind().isStaircase()) {
            return p0.getDir();
        } else if (p1.getKind().isStaircase()) {
            return p1.getDir();
        } else {
            // choose a random direction, it matters not what (but there should be a way around)
            return random.nextBoolean() ? p0.getDir() : p0.getDir().opposite();
        }
    }

    private LabPoint createExit() {
        // first choose a random floor
        int f = random.nextInt(sizes.floor());

        // choose either to be along the line or along the column
        if (random.nextBoolean()) {
            // along the line
            int l = random.nextBoolean()? 0 : sizes.line()-1;
            // Odd column beside a room: size=3 picks 1, 3 or 5.
            int c = random.nextInt(sizes.column()/2)*2 +1;
            // link the exit alley to another location
            colors.linkTogether(f, l, c, f, l==0? 1 : sizes.line()-2, c);
            labyrinth.setPlace(f,l,c, LabPlace.getInstance(PlaceKind.ALLEY_EXIT, Dir.LINE_PLUS_X));
            return new LabPoint(f,l,c);
        } else {
            // along the column
            int l = random.nextInt(sizes.line()/2)*2 +1;
            int c = random.nextBoolean()? 0 : sizes.column()-1;
            // link the exit alley to another location
            colors.linkTogether(f, l, c, f, l, c==0? 1 : sizes.column()-2);
            labyrinth.setPlace(f,l,c, LabPlace.getInstance(PlaceKind.ALLEY_EXIT, Dir.COLUMN_PLUS_Z));
            return new LabPoint(f, l, c);
        }
    }

    public Labyrinth getLabyrinth() {
        return labyrinth;
    }
}
