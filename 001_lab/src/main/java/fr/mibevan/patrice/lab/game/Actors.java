package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.config.ActorsConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;

import org.jspecify.annotations.NonNull;

/**
 * management of actor (kids and mutants).
 */
public class Actors implements Iterable<Actor> {
	/**
	 * actors configuration.
	 */
	private final ActorsConfig actorsConfig;

	/**
	 * actor count for each actor type
	 */
	private final int[] actorCount;

	/**
	 * map relating an actor number to an actor
	 */
	private final Map<Integer, Actor> actorMap;

	/**
	 * Common constructor.
	 *
	 * @param actorsConfig actors configuration
	 */
	public Actors(ActorsConfig actorsConfig) {
		this.actorCount = new int[ActorType.ACTOR_TYPES.size()];
		this.actorMap = new HashMap<>();
		this.actorsConfig = actorsConfig;
	}

	/**
	 * @return the actors configuration
	 */
	ActorsConfig getActorsConfig() {
		return this.actorsConfig;
	}

	/**
	 * add a new actor to this model.
	 *
	 * @param actor a new actor
	 */
	void addActor(Actor actor) {
		// Actors are keyed by their config index. A second actor with the same index replaces the
		// map entry but still raises the count.
		actorMap.put(actor.getConfig().getIndex(), actor);
		actorCount[actor.getConfig().getActorType().ordinal()]++;
	}

	/**
	 * mark an actor as killed in this model.
	 *
	 * @param actorToKill the actor to kill
	 */
	void markAsKilled(Actor actorToKill) {
		actorToKill.markAsKilled();
		// The count tracks living actors per type, while the map keeps killed actors. Each call
		// lowers the count by one.
		actorCount[actorToKill.getConfig().getActorType().ordinal()]--;
	}

	/**
	 * @param actorNumber number in the queried actor
	 * @return the actor having the given number, throws IllegalArgumentException if unknown
	 */
	public Actor getActor(int actorNumber) {
		// An unknown number throws instead of returning null, so callers never receive null.
		Actor actor = actorMap.get(actorNumber);
		if (actor != null)
			return actor;
		else
			throw new IllegalArgumentException("actor #" + actorNumber + " is unknown");
	}

	/**
	 * @return the amount of kids
	 */
	int getKidCount() {
		return this.actorCount[ActorType.KID.ordinal()];
	}

	/**
	 * @return the amount of mutants
	 */
	int getMonsterCount() {
		return this.actorCount[ActorType.MONSTER.ordinal()];
	}

	// *** iterable and spliterable

	/**
	 * @return get an iterator to the actors
	 */
	@Override
	public @NonNull Iterator<Actor> iterator() {
		// Iteration includes killed actors, in HashMap order rather than insertion order.
		return actorMap.values().iterator();
	}

	/**
	 * @return a spliterator over the actors
	 */
	@Override
	public Spliterator<Actor> spliterator() {
		return actorMap.values().spliterator();
	}

}
