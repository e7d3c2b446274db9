/*
 * Drives a GameSession through a stub IGui whose cell displayer does nothing and whose message
 * displayer records only message keys, so tests assert on those keys. Before each test the
 * preferences are fresh, and sounds, gadget frequency and every play command are turned off. start
 * then gives manual play to the chosen actors, runs the preparation on the FX thread and waits for
 * RUNNING. Key presses are delivered on the FX thread, and the test then sleeps so the next frame
 * plays them.
 */
package fr.mibevan.patrice.lab.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Dimension2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameSessionTest {

    /**
     * Filled from the FX thread and read from the test thread, hence a copy-on-write list.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final SimpleBooleanProperty labFocused = new SimpleBooleanProperty(true);
    private Preferences prefs;
    private final IGui gui = new IGui() {
        private final ICellDisplayer cellDisplayer = new ICellDisplayer() {
            @Override
            public void setGameData(GameData gameData) {
            }

            @Override
            public void needRepaint(int line, int col) {
            }

            @Override
            public void repaintNow() {
            }
        };
        private final DoubleProperty progress = new SimpleDoubleProperty();

        @Override
        public ICellDisplayer getCellDisplayer() {
            return cellDisplayer;
        }

        @Override
        public ColoredMessageConsumer getMessageDisplayer() {
            return (color, key, params) -> messages.add(key);
        }

        @Override
        public DoubleProperty labProgressProperty() {
            return progress;
        }

        @Override
        public ReadOnlyBooleanProperty labFocusedProperty() {
            return labFocused;
        }
    };
    private Config config;
    private GameSession session;

    @BeforeEach
    void clearSettings() throws Exception {
        Fx.start();
        Preferences.userRoot().node("/fr/example/lab/test").removeNode();
        prefs = Preferences.userRoot().node("/fr/example/lab/test");
        config = new Config(prefs);
        config.getActorsConfig().setPlaySounds(false);
        config.getCoreConfig().setGadgetFrequency(0);
        config.getActorsConfig().forEach(actor -> actor.setPlayCommand(PlayCommand.NO_PLAY_COMMAND));
    }

    /**
     * Starts a game with these actors played from the keys: kid 0 with Q Z D S, kid 1 with the
     * arrows, monster 4 with the numeric keypad.
     */
    private void start(int... actors) throws Exception {
        int monsters = 0;
        for (int actor : actors) {
            // Math.min maps actor 4 to manual command 2, the numeric keypad, while actors 0 and 1
            // keep commands 0 and 1; for example, start(0, 1, 4) gives commands 0, 1 and 2.
            config.getActorsConfig().getActorConfig(actor).setPlayCommand(PlayCommand.getManual(Math.min(actor, 2)));
            // Only actor 4 counts as a monster, and that count goes to LabGeometry.
            monsters += actor == 4 ? 1 : 0;
        }
        session = new GameSession(config, new LabGeometry(new Dimension2D(400, 300), 32, 2, monsters), gui);
        Fx.run(session::startPreparation);
        // Preparation finishes asynchronously; the state is polled on the FX thread for up to ten
        // seconds.
        Fx.waitUntil(() -> session.gameStateProperty().get() == GameState.RUNNING, 10);
        // The start message must be the only one so far, so later checks see only what the test
        // itself triggers.
        assertEquals(List.of("game.state.STARTED.message.format"), messages);
    }

    private void press(KeyCode code) throws Exception {
        Fx.run(() -> session.keyPressed(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
        // Queued keys are played at the next frame.
        Thread.sleep(200);
    }

    @Test
    void keysMoveTheManualKidAndTheBorderStopsIt() throws Exception {
        start(0);
        var kid = session.getActors().getActor(0);
        int start = kid.getLocation();
        // Kids start in the first column: the border is on their left.
        press(KeyCode.Q);
        assertEquals(start, kid.getLocation());
        int location = start;
        boolean moved = false;
        for (var key : List.of(KeyCode.Z, KeyCode.D, KeyCode.S)) {
            var dir = switch (key) {
                case Z -> Direction.UP;
                case D -> Direction.RIGHT;
                default -> Direction.DOWN;
            };
            press(key);
            // Each press either leaves the kid in place because of a wall, or puts it on
            // Location.getRelLoc(location, 2, dir) for the pressed key's direction.
            assertTrue(kid.getLocation() == location || kid.getLocation() == Location.getRelLoc(location, 2, dir));
            moved |= kid.getLocation() != location;
            location = kid.getLocation();
        }
        assertTrue(moved, "a kid in a perfect labyrinth has a way out");
    }

    @Test
    void dynamiteAgainstTheBorderBlowsUpTheKid() throws Exception {
        start(0, 1);
        var kid = session.getActors().getActor(0);
        // Gadgets are handed over on the FX thread, like every other session change here.
        Fx.run(() -> {
            kid.takeGadget(Gadget.DYNAMITE);
            kid.takeGadget(Gadget.DETONATOR);
        });
        // Q is kid 0's left key and the kid stands against the left border, so this press is
        // expected to use up the dynamite and kill the kid.
        press(KeyCode.Q);
        assertFalse(kid.hasGadget(Gadget.DYNAMITE));
        assertFalse(kid.isAlive());
        // Kid 1 is still alive: the game goes on.
        assertEquals(GameState.RUNNING, session.gameStateProperty().get());
        assertTrue(messages.contains("MoverAction.EXPLODED.format"));
    }

    @Test
    void theGameIsWonByTheMonsterThatKillsTheLastKid() throws Exception {
        start(0, 1, 4);
        var actors = session.getActors();
        var monster = actors.getActor(4);
        // kills is called directly; after the first kill one kid remains, so the game keeps
        // running.
        Fx.run(() -> session.kills(MoverAction.EATING, monster, actors.getActor(0)));
        assertEquals(GameState.RUNNING, session.gameStateProperty().get());
        Fx.run(() -> session.kills(MoverAction.EATEN, monster, actors.getActor(1)));
        // Killing the last kid moves the state to IDLE and leaves an end message whose only
        // parameter is the monster's configured name.
        assertEquals(GameState.IDLE, session.gameStateProperty().get());
        var end = session.getEndGameMessage();
        assertEquals("game.state.WON_BY.message.format", end.formatId());
        assertEquals(List.of(monster.getConfig().getName()), List.of(end.params()));
    }

    @Test
    void everySpeedChangeReachesAMoverInPlay() throws Exception {
        // The session is never started here; it only supplies context to a KidMover built on a 7
        // by 7 labyrinth from GameDataProvider.
        session = new GameSession(config, new LabGeometry(new Dimension2D(200, 200), 32, 1, 0), gui);
        config.getActorsConfig().getActorConfig(0).setPlayCommand(PlayCommand.AUTO_PLAY_COMMAND);
        var data = new GameDataProvider(config.getCoreConfig(), config.getActorsConfig(), 7, 7).call();
        var mover = new KidMover(session, data.cells(), data.actors().getActor(0), data.doorLocation());
        // For each speed the config is saved, then one moveDone must push the next move time
        // forward by round(1e9 / speed): 100000000 for 10, 10000000 for 100 and 250000000 for 4.
        for (float speed : new float[] {10f, 100f, 4f}) {
            config.getActorsConfig().setKidSpeed(speed);
            // The change time is in milliseconds.
            Thread.sleep(2);
            config.save(prefs);
            long before = mover.moveTime.getNextMove();
            mover.moveTime.moveDone();
            assertEquals(Math.round(1e9 / speed), mover.moveTime.getNextMove() - before);
        }
    }
}
