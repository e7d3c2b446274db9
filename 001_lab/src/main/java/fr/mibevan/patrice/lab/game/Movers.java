/*
 * Builds one mover per actor in the game data, a monster mover for monster actors and a kid mover
 * for any other type, and drives them on each animation tick. A key event is matched against the
 * key set of each living, manually played actor. The first match is queued and the event consumed.
 * On each tick, queued manual commands run first. Then automatically played movers whose next move
 * is due are drawn from a queue ordered by next move time and moved until none is due or the game
 * leaves the running state. start and pause both go through each mover's timer pause call.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.config.ActorsConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;

import java.io.Serial;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;

import javafx.beans.property.ObjectProperty;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The movers for kids and monsters.
 */
class Movers {
    /**
     * The delay to wait before starting the animation.
     */
    static final long STARTUP_TICKS = 2_000_000_000L;
    static final long DIGESTION_TICKS = 3_000_000_000L;

    private final ActorsConfig actorsConfig;
    private final List<AbstractMover> moverList = new ArrayList<>();
    /**
     * Key events only enqueue commands here; they are executed at the start of the next animate
     * call, inside the game loop rather than inside the event handler.
     */
    private final Deque<ManualCommand> manualCommandQueue = new ArrayDeque<>();

    /**
     * Creates the movers.
     *
     * @param game     The running game.
     * @param gameData Game data.
     */
    Movers(GameSession game, GameData gameData) {
        actorsConfig = game.getActorsConfig();
        for (Actor actor : gameData.actors()) {
            if (actor.getConfig().getActorType() == ActorType.MONSTER) {
                moverList.add(new MonsterMover(game, gameData.cells(), actor, gameData.doorLocation()));
            } else {
                moverList.add(new KidMover(game, gameData.cells(), actor, gameData.doorLocation()));
            }
        }
    }

    /**
     * Called when animation starts.
     */
    void start() {
        for (AbstractMover mover : moverList) {
            // Each mover's timer gets the startup delay, where pause() passes zero.
            mover.moveTime.pause(STARTUP_TICKS);
        }
    }

    /**
     * Called when the user presses a key.
     *
     * @param evt The key event.
     */
    void consumeKeyEvent(KeyEvent evt) {
        // Only the first mover in list order whose key set maps this key gets the command, so two
        // manual actors sharing a key never both move. The event is consumed only when a command
        // is queued, so unrelated keys keep propagating.
        moverList.stream()
                .filter(mover -> canPlayManually(mover.actor))
                .flatMap(mover -> findDirection(mover.actor, evt.getCode())
                        .map(dir -> new ManualCommand(mover, dir))
                        .stream())
                .findFirst()
                .ifPresent(command -> {
                    manualCommandQueue.addLast(command);
                    evt.consume();
                });
    }

    /**
     * Called when animation stops.
     */
    void pause() {
        for (AbstractMover mover : moverList) {
            mover.moveTime.pause(0L);
        }
    }

    /**
     * Called when animation executes.
     *
     * @param now               The current time.
     * @param gameStateProperty The game state property.
     */
    void animate(long now, ObjectProperty<GameState> gameStateProperty) {
        // Pending manual commands are executed first.
        while (gameStateProperty.get() == GameState.RUNNING) {
            // Draining stops early if the state changes while commands run, and the remaining
            // commands stay queued for a later tick.
            ManualCommand command = manualCommandQueue.pollFirst();
            if (command == null) {
                break;
            }
            // Checked again because the actor may have died, or its play command changed, between
            // the key press and this tick.
            if (canPlayManually(command.mover.actor)) {
                command.mover.moveManually(command.dir);
            }
        }
        // All possible movers for the current game tick.
        MoverQueue queue = new MoverQueue(now);
        for (AbstractMover mover : moverList) {
            if (canPlayAutomatically(mover.actor)) {
                queue.offer(mover);
            }
        }
        // The movers iteratively poll from the queue and may come back into it while their next move is due.
        while (gameStateProperty.get() == GameState.RUNNING) {
            AbstractMover mover = queue.poll();
            if (mover == null) {
                break;
            }
            if (canPlayAutomatically(mover.actor)) {
                mover.moveAutomatically();
                // Offering again after the move keeps the mover in this tick only while its next
                // move time is still at or before now. This lets a late mover catch up with
                // several moves in one tick.
                queue.offer(mover);
            }
        }
    }

    private Optional<Direction> findDirection(Actor actor, KeyCode keyCode) {
        return actorsConfig.getKeyCodesConfig().findDirection(actor.getConfig().getPlayCommand().keySetNumber(), keyCode);
    }

    private static boolean canPlayManually(Actor actor) {
        return actor.getConfig().getPlayCommand().isManual() && actor.isAlive();
    }

    private static boolean canPlayAutomatically(Actor actor) {
        return actor.getConfig().getPlayCommand() == PlayCommand.AUTO_PLAY_COMMAND && actor.isAlive();
    }

    Optional<AbstractMover> getMoverFor(Actor actor) {
        return moverList.stream()
                .filter(m -> m.actor.equals(actor))
                .findFirst();
    }

    private record ManualCommand(AbstractMover mover, Direction dir) {
    }

    private static class MoverQueue extends PriorityQueue<AbstractMover> {
        @Serial
        private static final long serialVersionUID = -3876782847178749134L;

        final long now;

        MoverQueue(long now) {
            // Earliest next move first, so overdue movers act before those due later.
            super(Comparator.comparing(mover -> mover.moveTime.getNextMove()));
            this.now = now;
        }

        @Override
        public boolean offer(AbstractMover mover) {
            // The subtraction form keeps the comparison right even if the long values wrap. For
            // example, now 5 and next move 3 give 2 and the mover is accepted, while next move 7
            // gives -2 and it is rejected.
            if (now - mover.moveTime.getNextMove() >= 0L) {
                return super.offer(mover);
            }
            return false;
        }
    }
}
