/*
 * Checks that a DirectionSet and an EnumSet of the same directions are equal both ways with the
 * same hash, and that the shortest-path solver gives an empty path when its origin is itself an
 * unknown node.
 */
package fr.mibevan.patrice.lab.walk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class WalkTest {

    @Test
    void aDirectionSetEqualsAnySetOfTheSameDirections() {
        var directions = new DirectionSet();
        directions.add(Direction.UP);
        directions.add(Direction.LEFT);
        var other = EnumSet.of(Direction.LEFT, Direction.UP);
        assertEquals(other, directions);
        assertEquals(directions, other);
        assertEquals(other.hashCode(), directions.hashCode());
    }

    @Test
    void anUnexploredOriginIsReachedByAnEmptyPath() {
        var origin = GraphNode.createUnknownNode(Location.getLocation(1, 1));
        var known = GraphNode.createKnownNode(Location.getLocation(1, 3));
        var link = new GraphLink(origin, known, 2);
        origin.setAlley(Direction.RIGHT, link);
        known.setAlley(Direction.LEFT, link);

        // The origin is the unexplored node, so the path is expected to be empty even though
        // location (1, 5) lies beyond the known node.
        var path = new ShortestPathToUnexploredNodeNearLocationSolver(Location.getLocation(1, 5)).solve(origin);
        assertEquals(0, path.size());
    }
}
