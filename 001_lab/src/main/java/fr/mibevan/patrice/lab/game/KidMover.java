/*
 * Carries out a kid's turn, either from a player's direction or by handing over to a KidAutoMover
 * built on this mover. A manual step checks the cell one step away, which is the wall or opening
 * between two places, then the place two steps away, and plays one MoverAction outcome. Both
 * manual and automatic turns call graphBuilder.lookup() before deciding. Dynamiting changes the
 * cells first and then the graph, so both show the new opening. Gadgets found on a place are
 * unboxed and, when a kid wants them, taken.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.walk.DirectionSet;
import fr.mibevan.patrice.lab.walk.Location;
import fr.mibevan.patrice.lab.walk.MinInstancesCollector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle a {@link ActorType#KID KID} actor moves.
 */
class KidMover extends AbstractMover {
    private static final Logger LOGGER = LogManager.getLogger(KidMover.class);
    /**
     * Built with this mover so the automatic strategy can call back into the moves and helpers
     * below.
     */
    private final KidAutoMover autoMover = new KidAutoMover(this);

    KidMover(GameSession game, Cells cells, Actor actor, int doorLocation) {
        super(game, cells, actor, doorLocation);
    }

    @Override
    void moveManually(Direction dir) {
        graphBuilder.lookup();
        // One step from a place is the wall or opening next to it; the neighbouring place is one
        // more step in the same direction.
        int intermediate = Location.getRelLoc(actor.getLocation(), 1, dir);
        if (cells.test(intermediate, Cell::isAlley)) {
            int newLoc = Location.getRelLoc(intermediate, 1, dir);
            if (!cells.test(newLoc, Cell::isPresentActor)) {
                move(dir, MoverAction.MOVING);
            } else {
                Actor newLocActor = game.getActors().getActor(cells.getField(newLoc, Cell::getActorNumber));
                moveManuallyToOccupiedPlace(dir, newLocActor);
            }
        } else if (canDynamite()) {
            moveManuallyToWallWithDynamite(dir, intermediate);
        } else {
            stay(MoverAction.HITTING_WALL);
        }
    }

    private void moveManuallyToOccupiedPlace(Direction dir, Actor newLocActor) {
        // Two kids never share a place: the mover stays and the two kids swap gadgets instead.
        if (newLocActor.getConfig().getActorType() == ActorType.KID) {
            stay(MoverAction.HITTING_KID);
            actor.exchangeSomeGadgetsWith(newLocActor);
        } else if (actor.useGadget(Gadget.POISON)) {
            move(dir, MoverAction.POISONING);
        } else {
            move(dir, MoverAction.EATEN);
            game.pause(newLocActor, Movers.DIGESTION_TICKS);
        }
    }

    private void moveManuallyToWallWithDynamite(Direction dir, int intermediate) {
        int newLoc = Location.getRelLoc(intermediate, 1, dir);
        // With no alley beyond the wall, the dynamite is spent, nothing opens and the kid
        // explodes.
        if (!cells.test(newLoc, Cell::isAlley)) {
            actor.useGadget(Gadget.DYNAMITE);
            stay(MoverAction.EXPLODED);
        } else if (cells.test(newLoc, Cell::isKidBlind)) {
            stay(MoverAction.HITTING_WALL);
        } else {
            dynamiteWall(dir, intermediate);
            stay(MoverAction.DYNAMITING);
        }
    }

    @Override
    public void moveAutomatically() {
        LOGGER.trace("moveAutomatically {}", actor.getConfig().getName());
        graphBuilder.lookup();
        autoMover.move();
        // Advances the schedule by one fixed delta whatever the automatic mover chose, staying
        // included.
        moveTime.moveDone();
    }

    protected boolean canDynamite() {
        return actor.hasGadget(Gadget.DYNAMITE) && actor.hasGadget(Gadget.DETONATOR);
    }

    protected void dynamiteWall(Direction dir, int wallLocation) {
        actor.useGadget(Gadget.DYNAMITE);
        // The wall becomes a dynamited alley tagged with the kid's config index, then is repainted
        // and replaced by an alley in the graph.
        cells.transform(wallLocation, Cell::setDynamitedAlley, actor.getConfig().getIndex());
        LOGGER.trace("{} dynamited by {}",
                () -> Location.toString(wallLocation),
                () -> actor.getConfig().getName());
        game.needRepaint(Location.getLine(wallLocation), Location.getCol(wallLocation));
        graphBuilder.replaceWallByAlley(dir);
    }

    /**
     * Keeps every candidate whose adjacent cell has the smallest airline distance to the door; for
     * distances 3, 3 and 5 the first two are kept.
     */
    protected DirectionSet getDoorAirlineDirections(DirectionSet candidates) {
        DirectionSet result = new DirectionSet();
        result.addAll(candidates.stream()
                .collect(new MinInstancesCollector<>(dir -> Location.getAirlineDistance(Location.getRelLoc(
                        actor.getLocation(), 1, dir), doorLocation)))
                .getInstances());
        return result;
    }

    @Override
    protected void updateGadget(int location) {
        if (cells.test(location, Cell::isGadgetedAlley)) {
            Gadget gadget = Gadget.getGadget(cells.getField(location, Cell::getGadgetNumber));
            // Unboxing may yield another gadget; a taken gadget clears the cell, otherwise the
            // unboxed one is written back only when it differs.
            Gadget newGadget = gadget.getUnboxedGadget();
            if (newGadget.isMovable()) {
                game.allowGadgetMoving(location);
            }
            if (newGadget.isInterestingKid() && actor.takeGadget(newGadget)) {
                cells.transform(location, Cell::clearGadget);
            } else if (newGadget != gadget) {
                cells.transform(location, Cell::setGadgetNumber, newGadget.getIndex());
            }
        }
    }
}
