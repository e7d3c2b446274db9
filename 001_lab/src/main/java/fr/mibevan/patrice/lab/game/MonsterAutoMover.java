/*
 * Picks a monster's automatic move by running a fixed, ordered list of deciders over one shared
 * DirectionSet of candidate directions. A decider either narrows the set and returns false, so the
 * next one sees the reduced set, or plays a move through the MonsterMover and returns true, which
 * ends the turn. The deciders written here favour free meat, then a kid, then kid traces, and
 * later build a path towards the unexplored area near the kid closest to the door. Target places
 * are two steps from the monster's location, the cell in between being the wall or opening.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.walk.DirectionSet;
import fr.mibevan.patrice.lab.walk.DirectionSetCollector;
import fr.mibevan.patrice.lab.walk.Directions;
import fr.mibevan.patrice.lab.walk.GraphNode;
import fr.mibevan.patrice.lab.walk.Location;
import fr.mibevan.patrice.lab.walk.MinInstancesCollector;
import fr.mibevan.patrice.lab.walk.MinInstancesContainer;
import fr.mibevan.patrice.lab.walk.ShortestPathToUnexploredNodeNearLocationSolver;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A monster mover in automatic play.
 */
@SuppressWarnings("squid:S2175")
class MonsterAutoMover extends AbstractAutoMover<MonsterMover> {
    private static final Logger LOGGER = LogManager.getLogger(MonsterAutoMover.class);
    /**
     * True for an alley that holds a gadget and no actor.
     */
    private static final CellOps.OpGetBool GADGET_WITHOUT_ACTOR =
            new CellOps.And(new CellOps.Not(Cell::isPresentActor), Cell::isGadgetedAlley);
    /**
     * A trace left by an actor that is not a monster; MONSTER_LEAVED is the opposite case, a trace
     * left by a monster.
     */
    private static final CellOps.OpGetBool KID_LEAVED =
            new CellOps.And(Cell::isLeavedActor, new CellOps.Not(Cell::isLeavedActorMonster));
    private static final CellOps.OpGetBool MONSTER_LEAVED =
            new CellOps.And(Cell::isLeavedActor, Cell::isLeavedActorMonster);

    /**
     * Order is priority: earlier deciders win, and those returning false may still shrink the
     * candidates seen by later ones.
     */
    private final List<Predicate<DirectionSet>> deciders = List.of(
            this::alleys,
            this::eatMeat,
            this::eatKid,
            this::nonBlindAlleys,
            this::killAnnoyingMonster,
            this::freePlace,
            this::followKid,
            this::followPath,
            this::singleUnexplored,
            this::notBackward,
            this::noChoice,
            this::avoidMonster,
            this::createPath,
            this::randomly);

    MonsterAutoMover(MonsterMover mover) {
        super(mover);
    }

    void move() {
        // One set is passed to every decider in turn, so what one removes is gone for the next.
        DirectionSet candidates = new DirectionSet();
        for (Predicate<DirectionSet> decider : deciders) {
            // The first decider that plays a move ends the loop; if none returns true, the monster
            // plays nothing this turn.
            if (decider.test(candidates)) {
                break;
            }
        }
    }

    private boolean eatMeat(DirectionSet candidates) {
        // Only directions leading to a free place with a gadget interesting to monsters count, and
        // one of them is picked at random.
        DirectionSet freeMeatDirs = candidates.stream()
                .filter(this::hasOnlyMeat)
                .collect(new DirectionSetCollector());
        if (!freeMeatDirs.isEmpty()) {
            Direction dir = getRandomDir(freeMeatDirs);
            LOGGER.trace("move {} to a place with meat", dir);
            mover.move(dir, MoverAction.MOVING);
            return true;
        }
        return false;
    }

    private boolean eatKid(DirectionSet candidates) {
        DirectionSet kidDirs = candidates.stream()
                .filter(this::hasKid)
                .collect(new DirectionSetCollector());
        if (!kidDirs.isEmpty()) {
            Direction kidDir = getRandomDir(kidDirs);
            int targetLocation = Location.getRelLoc(mover.actor.getLocation(), 2, kidDir);

            // If the kid spends a poison, the monster dies on entering; otherwise it eats the kid
            // and pauses its own clock for DIGESTION_TICKS.
            if (mover.game.getActors().getActor(mover.cells.getField(targetLocation, Cell::getActorNumber)).useGadget(Gadget.POISON)) {
                LOGGER.trace("move {} to be poisoned", kidDir);
                mover.move(kidDir, MoverAction.POISONED);
            } else {
                LOGGER.trace("move {} to eat kid", kidDir);
                mover.move(kidDir, MoverAction.EATING);
                mover.moveTime.pause(Movers.DIGESTION_TICKS);
            }
            return true;
        }
        return false;
    }

    private boolean nonBlindAlleys(DirectionSet candidates) {
        return nonBlindAlleys(candidates, Cell::isMonsterBlind);
    }

    private boolean killAnnoyingMonster(DirectionSet candidates) {
        // Fires only when every remaining candidate leads to a manually played monster; the
        // isEmpty test is needed because allMatch is true on an empty stream.
        if (!candidates.isEmpty() && candidates.stream().allMatch(this::hasManualPlayMonster)) {
            Direction monsterDir = getRandomDir(candidates);
            LOGGER.trace("move {} to eat annoying monster", monsterDir);
            mover.move(monsterDir, MoverAction.EATING);
            mover.moveTime.pause(Movers.DIGESTION_TICKS);
            return true;
        }
        return false;
    }

    private boolean followKid(DirectionSet candidates) {
        int sourceLoc = mover.actor.getLocation();
        // On a kid trace, the direction stored in it is tried first, if it is still a candidate
        // and the next place also holds a kid trace.
        if (mover.cells.test(sourceLoc, KID_LEAVED)) {
            Direction kidDir = Direction.forOrdinal(mover.cells.getField(sourceLoc, Cell::getLeavedActorDir));
            if (candidates.contains(kidDir)
                    && mover.cells.test(Location.getRelLoc(mover.actor.getLocation(), 2, kidDir), KID_LEAVED)) {
                mover.move(kidDir, MoverAction.MOVING);
                return true;
            }
        }
        // Otherwise any candidate leading to a kid trace is taken at random.
        DirectionSet kidTraceMoves = candidates.stream()
                .filter(d -> mover.cells.test(Location.getRelLoc(mover.actor.getLocation(), 2, d), KID_LEAVED))
                .collect(new DirectionSetCollector());
        if (!kidTraceMoves.isEmpty()) {
            mover.move(getRandomDir(kidTraceMoves), MoverAction.MOVING);
            return true;
        }
        return false;
    }

    private boolean avoidMonster(DirectionSet candidates) {
        int sourceLoc = mover.actor.getLocation();
        // Removes the direction in which a monster left from the current place; this decider never
        // plays a move itself.
        if (mover.cells.test(sourceLoc, MONSTER_LEAVED)) {
            Direction monsterDir = Direction.forOrdinal(mover.cells.getField(sourceLoc, Cell::getLeavedActorDir));
            candidates.remove(monsterDir);
        }
        return false;
    }

    private boolean createPath(DirectionSet candidates) {
        // set undesired dirs: those that are alleys but not candidates
        GraphNode curNode = mover.graphBuilder.getGraph().getCurrentNode();
        // Alley directions missing from the candidates are hidden from the graph during the
        // search, so the path can only start with a candidate.
        DirectionSet unwantedDirs = curNode.alleyDirSet();
        unwantedDirs.removeAll(candidates);
        // compute the kids nearest to the door
        MinInstancesContainer<Actor> minActors = StreamSupport
                .stream(mover.game.getActors().spliterator(), false)
                .filter(actor -> actor.getLocation() != 0 &&
                        actor.getConfig().getActorType() == ActorType.KID)
                .collect(new MinInstancesCollector<>(actor -> Location.getAirlineDistance(
                        actor.getLocation(), mover.doorLocation)));
        // With no such kid there is no target, and the next decider runs.
        if (minActors.getInstances().isEmpty()) {
            return false;
        }
        Actor actor = minActors.getInstances()
                .get(AbstractMover.RANDOM.nextInt(minActors.getInstances().size()));
        int kidLocation = actor.getLocation();
        Directions path = mover.graphBuilder.processAlteredGraph(
                unwantedDirs,
                graph -> new ShortestPathToUnexploredNodeNearLocationSolver(kidLocation).solve(curNode));
        // The first direction is played now and the path is stored in computedPath, dropping that
        // first step only when the monster is not at a natural node.
        if (path.size() > 0) {
            Direction dir = path.peekFirst();
            assert candidates.contains(dir);
            if (!mover.graphBuilder.getGraph().atNaturalNode()) {
                path.removeFirst();
            }
            mover.computedPath = path;
            LOGGER.trace("move {} using newly computed path {} towards {}",
                    dir, path, actor.getConfig().getName());
            mover.move(dir, MoverAction.MOVING);
            return true;
        }
        // An empty path is logged and falls through to the next decider.
        LOGGER.error("Failed to compute a new path starting from {} with unwanted dirs {}",
                curNode, unwantedDirs);
        return false;
    }

    private boolean hasOnlyMeat(Direction d) {
        int targetLoc = Location.getRelLoc(mover.actor.getLocation(), 2, d);
        return mover.cells.test(targetLoc, GADGET_WITHOUT_ACTOR) &&
                Gadget.getGadget(mover.cells.getField(targetLoc, Cell::getGadgetNumber)).isInterestingMonster();
    }

    private boolean hasKid(Direction d) {
        int targetLoc = Location.getRelLoc(mover.actor.getLocation(), 2, d);
        return mover.cells.test(targetLoc, Cell::isPresentActor) &&
                mover.game.getActors()
                        .getActor(mover.cells.getField(targetLoc, Cell::getActorNumber))
                        .getConfig()
                        .getActorType() == ActorType.KID;
    }

    /**
     * Only monsters with a manual play command qualify; kids and automatic monsters do not.
     */
    private boolean hasManualPlayMonster(Direction d) {
        int targetLoc = Location.getRelLoc(mover.actor.getLocation(), 2, d);
        if (!mover.cells.test(targetLoc, Cell::isPresentActor)) {
            return false;
        }
        ActorConfig targetActorConfig = mover.game.getActors()
                .getActor(mover.cells.getField(targetLoc, Cell::getActorNumber))
                .getConfig();
        return targetActorConfig.getActorType() == ActorType.MONSTER
                && targetActorConfig.getPlayCommand().isManual();
    }
}
