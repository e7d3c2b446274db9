/*
 * Carries out a monster's turn, either from a player's direction or through a MonsterAutoMover
 * built on this mover. A manual step checks the cell one step away for an opening, then the place
 * two steps away for an actor, and plays the matching MoverAction. A gadget that interests
 * monsters is eaten where it lies: a sound plays, the monster's clock is paused and the gadget
 * becomes SCRAPS.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.walk.Location;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle a {@link ActorType#MONSTER MONSTER} actor moves.
 */
class MonsterMover extends AbstractMover {
    private static final Logger LOGGER = LogManager.getLogger(MonsterMover.class);
    private final MonsterAutoMover autoMover = new MonsterAutoMover(this);

    MonsterMover(GameSession game, Cells cells, Actor actor, int doorLocation) {
        super(game, cells, actor, doorLocation);
    }

    @Override
    void moveManually(Direction dir) {
        graphBuilder.lookup();
        int intermediate = Location.getRelLoc(actor.getLocation(), 1, dir);
        // Monsters cannot dynamite, so any closed wall stops them.
        if (!cells.test(intermediate, Cell::isAlley)) {
            stay(MoverAction.HITTING_WALL);
        } else {
            int newLoc = Location.getRelLoc(intermediate, 1, dir);
            if (!cells.test(newLoc, Cell::isPresentActor)) {
                move(dir, MoverAction.MOVING);
            } else {
                Actor newLocActor = game.getActors().getActor(cells.getField(newLoc, Cell::getActorNumber));
                moveManuallyToOccupiedPlace(dir, newLocActor);
            }
        }
    }

    private void moveManuallyToOccupiedPlace(Direction dir, Actor newLocActor) {
        // Another monster is only eaten once no kids remain; otherwise no action is played at all.
        if (newLocActor.getConfig().getActorType() == ActorType.MONSTER) {
            if (game.getActors().getKidCount() == 0) {
                move(dir, MoverAction.EATING);
            }
        } else if (newLocActor.useGadget(Gadget.POISON)) {
            move(dir, MoverAction.POISONED);
        } else {
            move(dir, MoverAction.EATING);
        }
    }

    @Override
    void moveAutomatically() {
        LOGGER.trace("moveAutomatically {}", actor.getConfig().getName());
        graphBuilder.lookup();
        autoMover.move();
        // The next move is scheduled one fixed delta later, whatever the auto mover chose.
        moveTime.moveDone();
    }

    @Override
    protected void updateGadget(int location) {
        if (cells.test(location, Cell::isGadgetedAlley)) {
            Gadget gadget = Gadget.getGadget(cells.getField(location, Cell::getGadgetNumber));
            if (gadget.isInterestingMonster()) {
                game.playSound("slurp.wav");
                moveTime.pause(Movers.DIGESTION_TICKS);
                cells.transform(location, Cell::setGadgetNumber, Gadget.SCRAPS.getIndex());
            }
        }
    }
}
