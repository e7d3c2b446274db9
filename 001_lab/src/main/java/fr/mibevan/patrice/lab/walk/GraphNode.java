/*
 * Holds what is known around one location, with one slot per direction. Each slot holds either a
 * GraphLink to another node or one of three private marker objects: unexplored, wall or forgotten.
 * The markers are told apart only by reference, and the query and count methods scan every slot
 * for them. Their toString overrides feed toString(Direction) for display.
 */
package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class GraphNode {
    /**
     * Sentinel instances compared with ==. Their labels appear only through toString(Direction).
     */
    private static final Object UNEXPLORED = new Object() {
        @Override
        public String toString() {
            return "?";
        }
    };
    private static final Object WALL = new Object() {
        @Override
        public String toString() {
            return "WALL";
        }
    };
    private static final Object FORGOTTEN = new Object() {
        @Override
        public String toString() {
            return "-";
        }
    };

    private final int location;
    /**
     * Indexed by Direction.ordinal(), so the array length follows the size of DIRECTIONS.
     */
    private final Object[] links = new Object[Direction.DIRECTIONS.size()];


    private GraphNode(int location, Object initialValue) {
        this.location = location;
        Arrays.fill(this.links, initialValue);
    }


    // === creators

    public static GraphNode createUnknownNode(int location) {
        // Every slot starts unexplored, so isFullyKnown stays false until each direction is set.
        return new GraphNode(location, UNEXPLORED);
    }

    public static GraphNode createKnownNode(int location) {
        // Every slot starts as a wall, so the node is fully known at once until setAlley replaces
        // sides.
        return new GraphNode(location, WALL);
    }


    // === getters and setters

    public int getLocation() {
        return this.location;
    }


    public void setAlley(Direction dir, GraphLink alley) {
        // Null is rejected because a null slot would fail the instanceof test and match none of
        // the four states.
        Objects.requireNonNull(alley);
        this.links[dir.ordinal()] = alley;
    }


    public void setWall(Direction dir) {
        this.links[dir.ordinal()] = WALL;
    }


    public void setForgotten(Direction dir) {
        this.links[dir.ordinal()] = FORGOTTEN;
    }


    public boolean isUnexplored(Direction dir) {
        return this.links[dir.ordinal()] == UNEXPLORED;
    }


    public boolean isWall(Direction dir) {
        return this.links[dir.ordinal()] == WALL;
    }


    public boolean isAlley(Direction dir) {
        return this.links[dir.ordinal()] instanceof GraphLink;
    }


    public boolean isForgotten(Direction dir) {
        return this.links[dir.ordinal()] == FORGOTTEN;
    }


    /**
     * Get the link object in the given direction.
     * Assume there is an alley left in the given direction. An exception will be thrown later if it is not the case.
     *
     * @param dir a valid direction of alley
     * @return the existing link in this direction
     */
    public GraphLink getAlley(Direction dir) {
        // A slot holding a marker makes this cast throw ClassCastException.
        return (GraphLink) this.links[dir.ordinal()];
    }


    public Optional<GraphLink> getOptAlley(Direction dir) {
        return this.isAlley(dir) ? Optional.of(this.getAlley(dir)) : Optional.empty();
    }


    public Direction getDirection(GraphLink alley) {
        for (int i = 0; i < this.links.length; i++) {
            // GraphLink does not override equals, so this matches the same link object. If one
            // link fills two slots, the lower ordinal wins.
            if (alley.equals(this.links[i])) {
                return Direction.forOrdinal(i);
            }
        }
        throw new IllegalArgumentException("the link isn't connected to this node");
    }


    /**
     * Walls, forgotten slots and alleys all count as known. Only an unexplored slot makes this
     * false.
     */
    public boolean isFullyKnown() {
        for (Object link : this.links) {
            if (link == UNEXPLORED) return false;
        }
        return true;
    }


    public int getWallCount() {
        int result = 0;
        for (Object link : this.links) {
            if (link == WALL) {
                result++;
            }
        }
        return result;
    }


    public int getAlleyCount() {
        int result = 0;
        for (Object link : this.links) {
            if (link instanceof GraphLink) {
                result++;
            }
        }
        return result;
    }


    public int getForgottenCount() {
        int result = 0;
        for (Object link : this.links) {
            if (link == FORGOTTEN) {
                result++;
            }
        }
        return result;
    }


    public DirectionSet alleyDirSet() {
        // Keeps the directions whose slot holds a GraphLink, in DIRECTIONS order.
        return Direction.DIRECTIONS.stream().filter(this::isAlley).collect(new DirectionSetCollector());
    }


    public String toString(Direction dir) {
        return this.links[dir.ordinal()].toString();
    }


    // === toString

    @Override
    public String toString() {
        return Location.toString(this.location);
    }


}
