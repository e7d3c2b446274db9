package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.HashSet;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlySetProperty;
import javafx.beans.property.ReadOnlySetWrapper;
import javafx.collections.FXCollections;

/**
 * class describing an actor.
 */
public class Actor {
	/**
	 * configuration for the actor
	 */
	private final ActorConfig config;

	/**
	 * collection of owned gadgets
	 */
	private final ReadOnlySetWrapper<Gadget> ownedGadgetSetProperty;

	/**
	 * is the actor alive.
	 */
	private final ReadOnlyBooleanWrapper aliveProperty;

	/**
	 * location of the actor.
	 */
	private int loc;

	/**
	 * previous direction.
	 */
	private Direction previousDir;

	/**
	 * Common constructor.
	 *
	 * @param config          actor configuration
	 * @param initialLocation the initial location of this actor
	 */
	public Actor(ActorConfig config, int initialLocation) {
		// The set is observable so listeners see gadget changes; it is exposed only read-only
		// through ownedGadgetSetProperty().
		this.ownedGadgetSetProperty = new ReadOnlySetWrapper<>(FXCollections.observableSet(new HashSet<>()));
		this.aliveProperty = new ReadOnlyBooleanWrapper(true);
		this.loc = initialLocation;
		this.config = config;
		this.previousDir = null;
	}

	// ***************** actor

	/**
	 * set the actor dead.
	 */
	void markAsKilled() {
		// The location of a killed actor is reset to 0.
		loc = 0;
		aliveProperty.set(false);
		// On death, all owned gadgets are replaced by the single death gadget for this actor type.
		ownedGadgetSetProperty.clear();
		ownedGadgetSetProperty.add(Gadget.getDeathGadget(config.getActorType()));
	}

	/**
	 * @return previous direction
	 */
	Direction getPreviousDir() {
		return previousDir;
	}

	/**
	 * @return the location of this actor
	 */
	int getLocation() {
		return loc;
	}

	/**
	 * @return true if the actor is alive
	 */
	boolean isAlive() {
		return aliveProperty.get();
	}

	// ***************** gadgets

	/**
	 * add a gadget to the set of owned gadgets.
	 *
	 * @param gadget the added gadget
	 * @return true if the gadget has taken
	 */
	boolean takeGadget(Gadget gadget) {
		return ownedGadgetSetProperty.add(gadget);
	}

	/**
	 * @param gadget the tested gadget
	 * @return true if the gadget is owned by the actor
	 */
	boolean hasGadget(Gadget gadget) {
		return ownedGadgetSetProperty.contains(gadget);
	}

	/**
	 * remove a gadget from the collections of owned gadget.
	 *
	 * @param gadget the removed gadget
	 * @return true if the gadget has removed, or false if not present in the set
	 */
	boolean useGadget(Gadget gadget) {
		return ownedGadgetSetProperty.remove(gadget);
	}

	/**
	 * test any interesting gadget between this actor and the other actor.
	 *
	 * @param otherActor exchange owned gadgets with this Actor
	 */
	void exchangeSomeGadgetsWith(Actor otherActor) {
		for (Gadget gadget : Gadget.INTERESTING_GADGETS) {
			// exchange for different content and with probability 1/2
			if (this.hasGadget(gadget) != otherActor.hasGadget(gadget) && AbstractMover.RANDOM.nextBoolean()) {
				if (this.hasGadget(gadget)) {
					this.useGadget(gadget);
					otherActor.takeGadget(gadget);
				} else {
					otherActor.useGadget(gadget);
					this.takeGadget(gadget);
				}
			}
		}
	}

	// ***************** javafx

	/**
	 * @return the read-only property of the owned gadgets
	 */
	public ReadOnlySetProperty<Gadget> ownedGadgetSetProperty() {
		return this.ownedGadgetSetProperty.getReadOnlyProperty();
	}

	// ***************** moves

	/**
	 * move two cells in a direction.
	 *
	 * @param dir the direction to use
	 * @see AbstractMover#stay(MoverAction)
	 * @see AbstractMover#move(Direction, MoverAction)
	 */
	void move(Direction dir) {
		// previousDir feeds the no-backward rule; it stays null until the first move.
		previousDir = dir;
		// A move spans two cells because actor cells alternate with passage cells.
		loc = Location.getRelLoc(loc, 2, dir);
	}

	/**
	 * @return the config for this actor
	 */
	public ActorConfig getConfig() {
		return config;
	}
}
