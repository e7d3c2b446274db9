package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.walk.DirectionSet;
import fr.mibevan.patrice.lab.walk.DirectionSetCollector;
import fr.mibevan.patrice.lab.walk.GraphNode;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class with some automatic moves used by kids and monsters.
 *
 * @param <T> type of the kid or monster mover
 */
class AbstractAutoMover<T extends AbstractMover> {
	/**
	 * shared logger
	 */
	private static final Logger LOGGER = LogManager.getLogger(AbstractAutoMover.class);

	/**
	 * the kid or monster
	 */
	final T mover;

	/**
	 * @param mover the kid or monster
	 */
	protected AbstractAutoMover(T mover) {
		this.mover = mover;
	}

	/**
	 * replace the candidates with the alley directions of the current node
	 *
	 * @param candidates filled with candidates to the next move
	 * @return always false
	 */
	protected boolean alleys(DirectionSet candidates) {
		candidates.clear();
		// Any earlier content is discarded, so this rule has to run before the filtering rules.
		candidates.addAll(this.mover.graphBuilder.getGraph().getCurrentNode().alleyDirSet());

		LOGGER.trace("Alleys {}", candidates);
		return false; // ok run with other methods
	}

	/**
	 * move in the unique free direction.
	 *
	 * @param candidates filled with candidates to the next move
	 * @return true if moved to free place
	 */
	protected boolean freePlace(DirectionSet candidates) {
		// discard occupied places
		Iterator<Direction> it = candidates.iterator();
		while (it.hasNext()) {
			Direction dir = it.next();

			// Actors stand two cells apart with a passage cell between them, so the occupancy test
			// looks at the cell two steps away in that direction.
			if (this.mover.cells.test(Location.getRelLoc(this.mover.actor.getLocation(), 2, dir), Cell::isPresentActor)) {
				it.remove();
				LOGGER.trace("Remove {} not free", dir);
			}
		}
		// The candidate set has already been narrowed by the loop above. A move happens only when
		// exactly one free direction is left; with zero or several, the caller moves on to the
		// next rule.
		if (candidates.size() == 1) {
			Direction dir = candidates.iterator().next();
			LOGGER.trace("move {} unique free direction", dir);

			this.mover.move(dir, MoverAction.MOVING);
			return true;
		}
		return false;
	}

	/**
	 * go to a single unexplored place.
	 *
	 * @param candidates filled with candidates to the next move
	 * @return true if moved to an unexplored place
	 */
	protected boolean singleUnexplored(DirectionSet candidates) {
		GraphNode node = this.mover.graphBuilder.getGraph().getCurrentNode();

		// go to a single unexplored place
		DirectionSet unexploredMoves = candidates.stream()
				.filter(candidate ->
						node.getOptAlley(candidate)
								.map(alley -> alley.getDistance() == 2 && !alley.getOtherExtremity(node).isFullyKnown())
								.orElse(false))
				.collect(new DirectionSetCollector());

		// A distance of 2 means the alley reaches the next node directly. Several unexplored
		// choices leave the decision to the following rules.
		if (unexploredMoves.size() == 1) {
			Direction dir = unexploredMoves.iterator().next();
			LOGGER.trace("move {} single unexplored", dir);

			this.mover.move(dir, MoverAction.MOVING);
			return true;
		}
		return false;
	}

	/**
	 * don't go backward.
	 *
	 * @param candidates filled with candidates to the next move
	 * @return always false
	 */
	protected boolean notBackward(DirectionSet candidates) {
		// Backward is dropped only when another choice remains, so a dead end still lets the actor
		// turn round. previousDir is null before the first move.
		if (candidates.size() > 1 && this.mover.actor.getPreviousDir() != null) {
			Direction dir = this.mover.actor.getPreviousDir().getOpposite();
			if (candidates.remove(dir))
				LOGGER.trace("discarded {} backward", dir);
		}
		return false;
	}

	/**
	 * follow the computed path to the door.
	 *
	 * @param candidates filled with candidates to the next move
	 * @return true if moved along the computed path
	 */
	protected boolean followPath(DirectionSet candidates) {
		// The path is consulted only at a natural node. The head direction is not removed here:
		// move() removes it when the step matches.
		if (this.mover.computedPath.size() > 0 && this.mover.graphBuilder.getGraph().atNaturalNode()) {
			Direction dir = this.mover.computedPath.peekFirst();
			if (candidates.contains(dir)) {
				LOGGER.trace("move {} using computed path", dir);

				this.mover.move(dir, MoverAction.MOVING);
				return true;
			}
		}
		return false;
	}

	/**
	 * move if possible in the unique direction.
	 *
	 * @param candidates filled with candidates to the next move
	 * @return true if move with the unique direction, require at least two directions to select an other method
	 */
	protected boolean noChoice(DirectionSet candidates) {
		// stay if no choice
		if (candidates.isEmpty()) {
			LOGGER.trace("no move possible");
			this.mover.stay(MoverAction.STAYING);
			return true;
		} else {
			if (candidates.size() == 1) {
				Direction dir = candidates.iterator().next();
				LOGGER.trace("move {} unique", dir);
				this.mover.move(dir, MoverAction.MOVING);
				return true;
			}
		}
		return false;
	}

	/**
	 * move randomly, or stay if no move is possible.
	 *
	 * @param candidates filled with candidates to the next move
	 * @return always true
	 */
	protected boolean randomly(DirectionSet candidates) {
		if (candidates.isEmpty()) {
			LOGGER.trace("no random move possible");
			this.mover.stay(MoverAction.STAYING);
		} else {
			Direction dir = getRandomDir(candidates);
			LOGGER.trace("move {} randomly", dir);

			this.mover.move(dir, MoverAction.MOVING);
		}
		return true;
	}

	/**
	 * discard alleys blind for the kid or monster.
	 *
	 * @param candidates filled with candidates to the next move
	 * @param isBlindOp  predicate to know if the alley is blind
	 * @return always false
	 */
	protected boolean nonBlindAlleys(DirectionSet candidates, CellOps.OpGetBool isBlindOp) {
		// don't go to a surrounded direction
		Iterator<Direction> it = candidates.iterator();
		while (it.hasNext()) {
			Direction dir = it.next();

			if (this.mover.cells.test(Location.getRelLoc(this.mover.actor.getLocation(), 2, dir), isBlindOp)) {
				// A blind direction is also forgotten by the graph builder, not only dropped from
				// this turn's candidates.
				this.mover.graphBuilder.forget(dir);
				LOGGER.trace("remove blind {}", dir);
				it.remove();
			}
		}
		return false;
	}

	/**
	 * get a random direction
	 *
	 * @param candidates at least one direction
	 * @return a random direction
	 */
	protected static Direction getRandomDir(DirectionSet candidates) {
		if (candidates.isEmpty())
			throw new IllegalArgumentException("the direction set shouldn't be empty");

		// skip(n) with n in [0, size) always leaves at least one element; with 3 candidates, n is
		// 0, 1 or 2.
		return candidates.stream() // TODO improve using DirectionSet random access
				.skip(AbstractMover.RANDOM.nextInt(candidates.size())).findAny().orElseThrow(() -> new IllegalStateException("bug"));
	}
}
