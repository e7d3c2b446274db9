package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.walk.DirectionSet;
import fr.mibevan.patrice.lab.walk.DirectionSetCollector;
import fr.mibevan.patrice.lab.walk.Directions;
import fr.mibevan.patrice.lab.walk.GraphNode;
import fr.mibevan.patrice.lab.walk.Location;
import fr.mibevan.patrice.lab.walk.ShortestPathToUnexploredNodeNearLocationSolver;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chooses a kid's automatic move by trying deciders in priority order.
 */
class KidAutoMover extends AbstractAutoMover<KidMover> {
    private static final Logger LOGGER = LogManager.getLogger(KidAutoMover.class);

    private static final CellOps.OpGetBool IS_NOT_BLIND_ALLEY =
            new CellOps.And(Cell::isAlley, new CellOps.Not(Cell::isKidBlind));

    /**
     * Worth dynamiting: a non-blind alley with no leaved actor, or whose leaved actor is a
     * monster.
     */
    private static final CellOps.OpGetBool IS_WORTH_TO_DYNAMITE = new CellOps.And(IS_NOT_BLIND_ALLEY,
                                                                  new CellOps.Or(new CellOps.Not(Cell::isLeavedActor),
                                                                         Cell::isLeavedActorMonster)
    );

    /**
     * Every decider receives the same candidate set, so changes one makes are seen by later ones.
     * doorDirection always returns true and therefore ends every move.
     */
    private final List<Predicate<DirectionSet>> deciders =
            // produce the list in the desired order
            List.<Predicate<DirectionSet>>of(this::alleys,
                                             this::nonBlindAlleys,
                                             this::toDoor,
                                             this::killMonster,
                                             this::freePlace,
                                             this::followPath,
                                             this::singleUnexplored,
                                             this::notBackward,
                                             this::dynamiteWall,
                                             this::noChoice,
                                             this::createPath,
                                             this::doorDirection);

    KidAutoMover(KidMover mover) {
        super(mover);
    }

    void move() {
        // run the deciders in order, starting with an empty set of candidates,
        // until one of them decides the move
        final DirectionSet candidates = new DirectionSet();
        for (final Predicate<DirectionSet> decider : deciders) {
            if (decider.test(candidates)) {
                break;
            }
        }
    }

    private boolean nonBlindAlleys(DirectionSet candidates) {
        return nonBlindAlleys(candidates, Cell::isKidBlind);
    }

    /**
     * The door counts only two steps away, one cell over; the location in between is the wall or
     * passage. Returning false lets later deciders run when a non-monster, or a monster without
     * available poison, holds the door.
     */
    private boolean toDoor(DirectionSet candidates) {
        return candidates.stream()
                         .filter(d -> Location.getRelLoc(mover.actor.getLocation(), 2, d) ==
                                 mover.doorLocation)
                         .findAny()

                         // if the actor has found the place where the door is
                         .flatMap(doorDir -> {
                             if (!mover.cells.test(mover.doorLocation, Cell::isPresentActor)) {
                                 // step 1 : maybe there is no other actor at the location of the door
                                 // => get in there
                                 LOGGER.trace("move {} to door", doorDir);
                                 mover.move(doorDir, MoverAction.MOVING);
                                 return Optional.of(true);
                             }
                             final int newLocActorNumber =
                                     mover.cells.getField(mover.doorLocation, Cell::getActorNumber);
                             final ActorConfig newLocActorConfig =
                                     mover.game.getActors().getActor(newLocActorNumber).getConfig();
                             // Short-circuit order matters: poison is consumed only when the
                             // occupant is a monster.
                             if (newLocActorConfig.getActorType() == ActorType.MONSTER &&
                                     mover.actor.useGadget(Gadget.POISON)) {
                                 // step 2 : maybe we have a monster on the door location, and a
                                 // poison that we can use to kill it => poison the monster
                                 // while moving to the door
                                 LOGGER.trace("move {} to door and poison the monster", doorDir);
                                 mover.move(doorDir, MoverAction.POISONING);
                                 return Optional.of(true);
                             }
                             return Optional.<Boolean>empty();

                         })
                         .orElse(false);
    }

    /**
     * Prefers killing directions that point toward the door. killableMonster already checked that
     * poison is owned.
     */
    private boolean killMonster(DirectionSet candidates) {
        final DirectionSet killDirs =
                candidates.stream()
                          .filter(this::killableMonster)
                          .collect(new DirectionSetCollector());

        if (!killDirs.isEmpty()) {
            final Direction dir = getRandomDir(mover.getDoorAirlineDirections(killDirs));
            LOGGER.trace("move {} to a place occupied by a monster and kill it", dir);
            mover.actor.useGadget(Gadget.POISON);
            mover.move(dir, MoverAction.POISONING);
            return true;
        }
        return false;
    }

    /**
     * Tried only with at most one candidate. It looks at every door-ward direction, not just the
     * candidates.
     */
    private boolean dynamiteWall(DirectionSet candidates) {
        if (candidates.size() <= 1 && mover.canDynamite()) {
            final DirectionSet worthDirs =
                    mover.getDoorAirlineDirections(DirectionSet.all())
                         .stream()
                         .filter(this::isWorthToDynamite)
                         .collect(new DirectionSetCollector());

            if (!worthDirs.isEmpty()) {
                // NB : getting one of the worth-to-dynamite directions that goes to the door
                // should be enough for further automatic move
                final Direction dir = getRandomDir(worthDirs);
                LOGGER.trace("move {} dynamiting", dir);
                mover.dynamiteWall(dir, Location.getRelLoc(mover.actor.getLocation(), 1, dir));
                // The computed path is dropped, and the kid stays put during the dynamiting turn.
                mover.computedPath.clear();
                mover.stay(MoverAction.DYNAMITING);
                return true;
            }
        }
        return false;
    }

    /**
     * Directions the current node offers but that are not candidates are excluded from the graph
     * used for solving. An empty path returns false so doorDirection decides.
     */
    private boolean createPath(DirectionSet candidates) {
        // try to create a new path towards a new unexplored node
        final GraphNode curNode = mover.graphBuilder.getGraph().getCurrentNode();
        final DirectionSet unwantedDirs = curNode.alleyDirSet();
        unwantedDirs.removeAll(candidates);
        final Directions path =
                mover.graphBuilder.processAlteredGraph(unwantedDirs, graph ->
                    new ShortestPathToUnexploredNodeNearLocationSolver(mover.doorLocation).solve(
                            curNode));
        if (path.size() > 0) {
            final Direction dir = path.peekFirst();
            assert candidates.contains(dir);
            if (!mover.graphBuilder.getGraph().atNaturalNode()) {
                // outside a natural node, the first step is taken right now
                // => keep only the following steps in the computed path
                path.removeFirst();
            }
            mover.computedPath = path;
            LOGGER.trace("move {} using newly computed path {}", dir, path);
            mover.move(dir, MoverAction.MOVING);
            return true;
        }
        LOGGER.error("Failed to compute a new path starting from {} with unwanted dirs {}",
                     curNode,
                     unwantedDirs);
        return false;
    }

    private boolean doorDirection(DirectionSet candidates) {
        if (candidates.isEmpty()) {
            //  => no move possible
            LOGGER.trace("no move possible");
            mover.stay(MoverAction.STAYING);
        } else {
            //  => choose at random among the candidates leading towards the door
            final Direction dir = getRandomDir(mover.getDoorAirlineDirections(candidates));
            LOGGER.trace("move {} randomly", dir);
            mover.move(dir, MoverAction.MOVING);
        }
        return true;
    }

    private boolean killableMonster(Direction dir) {
        final int targetLocation = Location.getRelLoc(mover.actor.getLocation(), 2, dir);
        return mover.cells.test(targetLocation, Cell::isPresentActor) &&
                mover.game.getActors()
                          .getActor(mover.cells.getField(targetLocation, Cell::getActorNumber))
                          .getConfig()
                          .getActorType() == ActorType.MONSTER &&
                mover.actor.hasGadget(Gadget.POISON);
    }

    /**
     * The chance falls with distance to the door: always true up to 7, about 50% at 14. nextInt
     * needs a positive distance, so the actor must not stand on the door.
     */
    private boolean isWorthToDynamite(Direction dir) {
        final int midLocation = Location.getRelLoc(mover.actor.getLocation(), 1, dir);
        final int targetLocation = Location.getRelLoc(mover.actor.getLocation(), 2, dir);
        return  // is there a wall between the actor and the target location?
                !mover.cells.test(midLocation, Cell::isAlley) &&
                        mover.cells.test(targetLocation, IS_WORTH_TO_DYNAMITE) &&
                        // does the target location match a not yet explored node (it may also be not
                        // yet handled)?
                        mover.graphBuilder.getGraph().getNode(targetLocation).isEmpty() &&
                        // the nearer to the door, the more likely
                        AbstractMover.RANDOM.nextInt(Location.getAirlineDistance(
                                mover.actor.getLocation(),
                                mover.doorLocation)) < 7;
    }

}
