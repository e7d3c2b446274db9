package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.walk.Directions;
import fr.mibevan.patrice.lab.walk.GraphBuilder;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * base class of Kid and Monster classes, to move them automatically or manually
 */
abstract class AbstractMover {
	private static final Logger LOGGER = LogManager.getLogger(AbstractMover.class);

	/**
	 * A neighbouring passage counts as blind for monsters when it is not an alley or is already
	 * flagged monster-blind. The kid predicate below follows the same pattern with the kid flag.
	 */
	private static final CellOps.OpGetBool IS_MONSTER_BLIND_ALLEY =
			new CellOps.Or(new CellOps.Not(Cell::isAlley), Cell::isMonsterBlind);

	private static final CellOps.OpGetBool IS_KID_BLIND_ALLEY =
			new CellOps.Or(new CellOps.Not(Cell::isAlley), Cell::isKidBlind);

	/**
	 * shared instance to generate random numbers.
	 */
	protected static final Random RANDOM = new Random();

	/**
	 * kid or monster
	 */
	protected final Actor actor;

	/**
	 * game.
	 */
	protected final GameSession game;

	/**
	 * the Cells for which the actor runs.
	 */
	protected final Cells cells;

	/**
	 * the location of the exit door for the kid.
	 */
	protected final int doorLocation;

	/**
	 * graph built while moving
	 */
	protected final GraphBuilder graphBuilder;

	/**
	 * time for the next move
	 */
	protected final MoveTime moveTime;

	/**
	 * path computed to reach the door.
	 */
	protected Directions computedPath = new Directions(false);

	/**
	 * common constructor.
	 *
	 * @param game         the current game
	 * @param cells        set of cell of the maze
	 * @param actor        the actor to move
	 * @param doorLocation location of the door to reach by the kid
	 */
	protected AbstractMover(GameSession game, Cells cells, Actor actor, int doorLocation) {
		this.actor = actor;
		this.game = game;
		this.cells = cells;
		this.doorLocation = doorLocation;
		this.graphBuilder = new GraphBuilder(cells, actor.getLocation(), actor.getConfig().getIndex());
		this.moveTime = new MoveTime(computeDelta());

		// The delay is recomputed whenever the time property changes, so a running mover picks up
		// the new speed.
		game.getConfig().changeTimeProperty().addListener((observable, oldTime, newTime) ->
				this.moveTime.setDeltaTime(computeDelta()));
	}

	private long computeDelta() {
		// delta time between moves
		double movesPerSecond = game.getActorsConfig().getKidSpeed(); // kid
		if (actor.getConfig().getActorType() == ActorType.MONSTER) // relative speed for mutants
			movesPerSecond *= game.getActorsConfig().getMonsterRelSpeed();

		// The result is the delay in nanoseconds between moves. Speed 4 gives 250_000_000 ns; a
		// monster with relative speed 0.5 makes 2 moves per second, giving 500_000_000 ns.
		return Math.round(1_000_000_000 / movesPerSecond);
	}

	/**
	 * try to move the actor.
	 *
	 * @param dir requested direction
	 * @see Kid#moveManually(Direction)
	 * @see Monster#moveManually(Direction)
	 */
	abstract void moveManually(Direction dir);

	/**
	 * try to move automatically the actor.
	 *
	 * @see Kid#moveAutomatically()
	 * @see Monster#moveAutomatically()
	 */
	abstract void moveAutomatically();

	/**
	 * update the gadget at the cell
	 *
	 * @param location the location where to update the gadget
	 */
	protected abstract void updateGadget(int location);

	/**
	 * let the actor stay where he is.
	 *
	 * @param action the mover action
	 */
	protected void stay(MoverAction action) {
		LOGGER.trace("{}: {} at {}", () -> actor.getConfig().getName(), () -> action, () -> Location.toString(actor.getLocation()));
		updateCells(action.isDying());
		updateGame(actor, action);
	}

	/**
	 * let the actor move to the direction, if possible.
	 *
	 * @param dir    requested direction
	 * @param action the mover action
	 */
	protected void move(Direction dir, MoverAction action) {
		int targetLocation = Location.getRelLoc(actor.getLocation(), 2, dir);

		LOGGER.trace("{}: {} from {} to {}", () -> actor.getConfig().getName(),
				() -> action, () -> Location.toString(actor.getLocation()),
				() -> Location.toString(targetLocation));
		// The target actor is looked up before updateCells, because entering the target overwrites
		// the cell's actor number with this actor's.
		Actor targetActor = null;
		if (cells.test(targetLocation, Cell::isPresentActor))
			targetActor = game.getActors().getActor(cells.getField(targetLocation, Cell::getActorNumber));
		// The cells are updated before actor.move, since updateCells reads the source location
		// from the actor.
		updateCells(dir, action.isDying());
		actor.move(dir);
		updateGame(targetActor, action);
		// At a natural node, a step matching the path head consumes it, and any other step
		// discards the whole path. This runs before graphBuilder.move, so the node tested is the
		// one being left.
		if (graphBuilder.getGraph().atNaturalNode() && computedPath.size() > 0) {
			Direction nextDir = computedPath.peekFirst();
			if (dir == nextDir) {
				LOGGER.trace("follow way to door {}", dir);
				computedPath.removeFirst();
			} else {
				LOGGER.trace("clear way to door");
				computedPath.clear();
			}
		}
		graphBuilder.move(dir);
	}

	/**
	 * manage the kills, the sound and the end of the game.
	 *
	 * @param targetActor the actor that is touched
	 * @param action      the action
	 */
	private void updateGame(Actor targetActor, MoverAction action) {
		// On a dying move the touched actor is the killer; on a killing move this actor kills the
		// touched one.
		if (targetActor != null) {
			if (action.isDying())
				game.kills(action, targetActor, actor);
			else if (action.isKilling())
				game.kills(action, actor, targetActor);
		}

		if (action.getSound() != null)
			game.playSound(action.getSound());

		// Only non-monsters end the game by reaching the door.
		if (actor.getLocation() == doorLocation && actor.getConfig().getActorType() != ActorType.MONSTER)
			game.finishGame(actor);
	}

	/**
	 * manage the dying of the actor.
	 *
	 * @param isDying true if the actor ends up dying
	 */
	private void updateCells(boolean isDying) {
		int location = actor.getLocation();
		// Staying while dying marks the death at the current location.
		if (isDying) {
			makeActorDie(location);
			game.needRepaint(Location.getLine(location), Location.getCol(location));
		}
	}

	/**
	 * manage the leaving and the entering of the actor.
	 *
	 * @param dir     the direction of the move
	 * @param isDying true if the actor ends up dying
	 */
	private void updateCells(Direction dir, boolean isDying) {
		int sourceLocation = actor.getLocation();
		int middleLocation = Location.getRelLoc(sourceLocation, 1, dir);
		int targetLocation = Location.getRelLoc(sourceLocation, 2, dir);

		// The actor enters and then leaves the middle passage, so the passage also records the
		// leaving direction, the actor type and the blind flags.
		makeActorLeave(sourceLocation, dir);
		makeActorEnter(middleLocation);
		makeActorLeave(middleLocation, dir);
		// A dying actor leaves its death gadget on the target instead of its face.
		if (isDying)
			makeActorDie(targetLocation);    // target has gadget
		else
			makeActorEnter(targetLocation);  // target has face

		game.needRepaint(Location.getLine(sourceLocation), Location.getCol(sourceLocation));
		game.needRepaint(Location.getLine(middleLocation), Location.getCol(middleLocation));
		game.needRepaint(Location.getLine(targetLocation), Location.getCol(targetLocation));
	}

	/**
	 * count the actor has leaved the cell.
	 *
	 * @param location the location the actor should leave
	 * @param dir      the direction followed
	 */
	private void makeActorLeave(int location, Direction dir) {
		// clear the present actor
		cells.transform(location, Cell::clearPresentActor);

		// store the leaving direction
		cells.transform(location, Cell::setLeavedActorDir, dir.ordinal());
		// The cell becomes blind for this actor type once every other side is a wall or already
		// blind, so dead ends mark themselves as they are walked out of.
		if (actor.getConfig().getActorType() == ActorType.MONSTER) {
			// mark the cell as left by a monster
			cells.transform(location, s -> Cell.setLeavedActorType(s, true));

			// flag is set if all other alleys are marked with the monster sign
			if (testAllOtherDirections(location, IS_MONSTER_BLIND_ALLEY, dir))
				cells.transform(location, s -> Cell.setMonsterBlind(s, true));
		} else {
			// mark the cell as left by a non monster
			cells.transform(location, s -> Cell.setLeavedActorType(s, false));

			// flag is set if all other alleys are marked with the kid sign
			if (testAllOtherDirections(location, IS_KID_BLIND_ALLEY, dir))
				cells.transform(location, s -> Cell.setKidBlind(s, true));
		}
		LOGGER.debug("Exiting makeActorLeave {}", () -> cells.toString(location));
	}

	/**
	 * @param location   start location
	 * @param predicate  function to apply to other directions
	 * @param followedDir followed direction to exclude
	 * @return true if every operation return true
	 */
	private boolean testAllOtherDirections(int location, CellOps.OpGetBool predicate, Direction followedDir) {
		for (Direction dir : Direction.DIRECTIONS) {
			// Neighbours at distance 1 are the passages around the cell. The followed direction is
			// skipped because the actor is leaving through it.
			if (dir != followedDir && !cells.test(Location.getRelLoc(location, 1, dir), predicate))
				return false;
		}
		return true;
	}

	/**
	 * manage the entering of the actor.
	 * <p>
	 * If the cell is occupied by someone else, the death gadget of that actor is stored in the cell.
	 *
	 * @param location the location the actor enters
	 */
	private void makeActorEnter(int location) {
		// put gadget for target cell first
		updateGadget(location);

		// An actor already present gets its death gadget stored before this actor's number
		// replaces its own.
		if (cells.test(location, Cell::isPresentActor)) {
			int targetActorNumber = cells.getField(location, Cell::getActorNumber);
			@SuppressWarnings("null")
			ActorConfig targetActorConfig = game.getActors().getActor(targetActorNumber).getConfig();
			// store the death gadget of the actor present in the cell
			cells.transform(location, Cell::setGadgetNumber, Gadget.getDeathGadget(targetActorConfig.getActorType()).getIndex());
		}
		// store the face
		cells.transform(location, Cell::setActorNumber, actor.getConfig().getIndex());

		// store the new owner kid or monster
		if (actor.getConfig().getActorType() == ActorType.MONSTER) {
			// clear only the monster blind flag
			cells.transform(location, s -> Cell.setMonsterBlind(s, false));
		} else {
			// clear both kid and mutant blind flag
			cells.transform(location, s -> Cell.setKidBlind(s, false),
					s -> Cell.setMonsterBlind(s, false));
		}
		LOGGER.debug("Exiting makeActorEnter {}", () -> cells.toString(location));
	}

	/**
	 * kill and leave the actor.
	 *
	 * @param location the location the actor dies
	 */
	private void makeActorDie(int location) {
		// clear the present actor if it is this actor
		if (cells.test(location, Cell::isPresentActor)) {
			int targetActorNumber = cells.getField(location, Cell::getActorNumber);
			// Presence is cleared only if it belongs to this actor, so an actor occupying the cell
			// stays present.
			if (targetActorNumber == actor.getConfig().getIndex())
				cells.transform(location, Cell::clearPresentActor);
		}
		// store the gadget to repaint
		int gadgetNumber = Gadget.getDeathGadget(actor.getConfig().getActorType()).getIndex();
		cells.transform(location, Cell::setGadgetNumber, gadgetNumber);
		LOGGER.debug("Exiting makeActorDie {}", () -> cells.toString(location));
	}

}
