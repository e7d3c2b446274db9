/*
 * An undirected edge between two graph nodes with a positive distance. The constructor stores the
 * ends ordered by location, lower first, and a node that holds the link calls getOtherExtremity
 * with itself to reach the node at the far end.
 */
package fr.mibevan.patrice.lab.walk;

public class GraphLink {
    private final GraphNode extremity0;
    private final GraphNode extremity1;
    private final int distance;


    public GraphLink(GraphNode extremity0, GraphNode extremity1, int distance) {
        if (distance <= 0) {
            throw new IllegalArgumentException("distance should be positive");
        }
        // Ordering by location makes two links built with swapped arguments store the same pair.
        // Equal locations keep the given order.
        boolean swap = extremity0.getLocation() > extremity1.getLocation();
        this.extremity0 = swap ? extremity1 : extremity0;
        this.extremity1 = swap ? extremity0 : extremity1;
        this.distance = distance;
    }


    // === getters

    /**
     * Reciprocal method: receive the "this" parameter to identify the other extremity of the link.
     */
    public GraphNode getOtherExtremity(GraphNode knownExtremity) {
        // Compared by reference, so a different node object at the same location is rejected. If
        // both ends are the same node, that node is returned.
        if (knownExtremity == this.extremity1) {
            return this.extremity0;
        } else if (knownExtremity == this.extremity0) {
            return this.extremity1;
        } else {
            throw new IllegalArgumentException("the parameter isn't an extremity of the link");
        }
    }

    public int getDistance() {
        return this.distance;
    }


    // === toString

    @Override
    public String toString() {
        return this.extremity0 + "/" + this.distance + "/" + this.extremity1;
    }
}
