/*
 * Finds a route from an origin node to an unexplored node, weighing path length against closeness
 * to a target location. A Dijkstra-style search pops nodes by the distance walked from the origin.
 * For each reached node it records the predecessor, the direction taken and the route distance to
 * the target. Nodes that are not fully known are scored by the sum of both distances, and the
 * lowest ones are kept. One of the tied best nodes is picked at random, and its chain of
 * directions is walked back to the origin to build the Directions. The metadata map and the queue
 * are fields and are not cleared between calls to solve.
 */
package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShortestPathToUnexploredNodeNearLocationSolver {

    private static final Logger LOGGER = LogManager.getLogger(ShortestPathToUnexploredNodeNearLocationSolver.class);

    /**
     * Holds, for each reached node, its predecessor, the direction from it, the walked distance
     * and the route distance to the target. It also works as the visited set, since a node with no
     * entry has not been reached.
     */
    private final Map<GraphNode, MetaData> metaDataMap = new HashMap<>();

    /**
     * Orders nodes by walked distance only, so the target distance plays no part in queue order.
     * Each compared node must already have an entry in metaDataMap.
     */
    private final Comparator<GraphNode> distance1Comparator = (a, b) -> Integer.compare(metaDataMap.get(a).distance1, metaDataMap.get(b).distance1);

    private final PriorityQueue<GraphNode> toVisitNodes = new PriorityQueue<>(distance1Comparator);

    private final int targetLocation;

    private final Random random = new Random();

    public ShortestPathToUnexploredNodeNearLocationSolver(int targetLocation) {
        this.targetLocation = targetLocation;
    }

    public Directions solve(GraphNode originNode) {
        LOGGER.trace("Entering solve");
        // The origin points to itself; its direction is only a placeholder.
        metaDataMap.put(originNode, new MetaData(originNode, Direction.LEFT, 0, Location.getRouteDistance(originNode.getLocation(), targetLocation)));
        toVisitNodes.add(originNode);
        // Keeps every metadata whose total distance equals the smallest seen so far; for example,
        // totals 8, 8 and 11 leave the two entries at 8.
        MinInstancesCollector<MetaData> bestsCollector = new MinInstancesCollector<>(MetaData::getDistance);
        BiConsumer<MinInstancesContainer<MetaData>, MetaData> accu = bestsCollector.accumulator();
        MinInstancesContainer<MetaData> bests = bestsCollector.supplier().get();
        while (!toVisitNodes.isEmpty()) {
            GraphNode currentNode = toVisitNodes.remove();
            MetaData currentMetaData = metaDataMap.get(currentNode);
            LOGGER.trace("Visiting {} at distance {}+{}", currentNode, currentMetaData.distance1, currentMetaData.distance2);
            // Remaining nodes are already farther than the best total distance found
            if (currentMetaData.distance1 > bests.getMinValue()) {
                // With a best total of 8, a node popped at walked distance 9 ends the search.
                break;
            }
            // Unexplored nodes are still expanded below, so paths that go beyond them are
            // considered too.
            if (!currentNode.isFullyKnown()) {
	            LOGGER.trace("Found unexplored node {} at distance {}", currentNode, currentMetaData.getDistance());
	            accu.accept(bests, currentMetaData);
            }
            for (Direction dir: currentNode.alleyDirSet()) {
                processLink(dir, currentNode, currentMetaData);
            }
        }
        // Empty when no reachable node is unexplored; a Directions built with false is then
        // returned.
        if (bests.getInstances().isEmpty()) {
            LOGGER.error("No unexplored node found");
            return new Directions(false);
        }
        LOGGER.trace("Found {} nodes to visit at distance {}", bests.getInstances().size(), bests.getMinValue());
		// Ties are broken uniformly at random among equally scored candidates.
		MetaData best = bests.getInstances().get(random.nextInt(bests.getInstances().size()));
        // The best node is recovered as the far end of the link recorded in its metadata; the
        // origin (distance 0) points to itself, and its direction is only a placeholder.
        GraphNode bestNode = best.distance1 == 0 ? best.prevNode
                : best.prevNode.getAlley(best.dir).getOtherExtremity(best.prevNode);
        LOGGER.trace("Found node to visit at {}", bestNode);
        return constructPath(bestNode);
    }

    /**
     * Relaxes one link. On a first visit it creates metadata, computes the target distance once
     * and queues the node. A strictly shorter walked distance rewrites the predecessor and
     * direction and then propagates, while equal distances keep the first route found. Example: a
     * current node at 4 with a link of 3 lowers a neighbour recorded at 9 to 7.
     */
    private void processLink(Direction dir, GraphNode currentNode, MetaData currentMetaData) {
        GraphLink alley = currentNode.getAlley(dir);
        GraphNode nextNode = alley.getOtherExtremity(currentNode);
        MetaData nextMetaData = metaDataMap.get(nextNode);
        int nextDistance1 = currentMetaData.distance1 + alley.getDistance();
        if (nextMetaData == null) {
            int nextDistance2 = Location.getRouteDistance(nextNode.getLocation(), targetLocation);
            LOGGER.trace("Adding for visit {} at distance {}+{}", nextNode, nextDistance1, nextDistance2);
            metaDataMap.put(nextNode, new MetaData(currentNode, dir, nextDistance1, nextDistance2));
            toVisitNodes.add(nextNode);
        } else if (nextDistance1 < nextMetaData.distance1) {
            LOGGER.trace("Changing distance of {} from {} to {}", nextNode, nextMetaData.distance1, nextDistance1);
            nextMetaData.update(currentNode, dir, nextDistance1);
            reduceDistanceAfter(nextNode);
        }
    }

    /**
     * Pushes a lowered walked distance onward, breadth-first. Each neighbour that already has
     * metadata and would be strictly closer through the current node is updated and enqueued in
     * turn. Nodes not yet reached are left to processLink.
     */
    private void reduceDistanceAfter(GraphNode node) {
        Deque<GraphNode> toReduceNodes = new ArrayDeque<>();
        toReduceNodes.addLast(node);
        while(!toReduceNodes.isEmpty()) {
            GraphNode currentNode = toReduceNodes.remove();
            MetaData currentMetaData = metaDataMap.get(currentNode);
            // Re-insert so the priority queue reflects the new distance
            if (toVisitNodes.remove(currentNode)) {
                // A node no longer in the queue is not re-added; only its neighbours' distances
                // are lowered.
                toVisitNodes.add(currentNode);
            }
            for (Direction dir: currentNode.alleyDirSet()) {
                GraphLink alley = currentNode.getAlley(dir);
                GraphNode nextNode = alley.getOtherExtremity(currentNode);
                MetaData nextMetaData = metaDataMap.get(nextNode);
                int nextDistance1 = currentMetaData.distance1 + alley.getDistance();
                if (nextMetaData != null && nextDistance1 < nextMetaData.distance1) {
                    LOGGER.trace("Updating distance of {} from {} to {}", nextNode, nextMetaData.distance1, nextDistance1);
                    nextMetaData.update(currentNode, dir, nextDistance1);
                    toReduceNodes.addLast(nextNode);
                }
            }
        }
    }

    /**
     * Follows predecessor links from the target back to the origin, adding each recorded direction
     * at the front, so the result lists moves in walking order. The origin, at walked distance 0,
     * stops the loop and adds no move, so a target equal to the origin gives empty Directions.
     */
    private Directions constructPath(GraphNode target) {
        Directions result = new Directions(false);
        MetaData metaData = metaDataMap.get(target);
        while (metaData != null && metaData.distance1 > 0) {
            result.addFirst(metaData.dir);
            metaData = metaDataMap.get(metaData.prevNode);
        }
        return result;
    }

    /**
     * distance1 is the walked distance from the origin and can shrink through update; distance2 is
     * the route distance to the target location, fixed at creation.
     */
    private static class MetaData {
        GraphNode prevNode;
        Direction dir;
        int distance1;
        final int distance2;

        MetaData(GraphNode prevNode, Direction dir, int distance1, int distance2) {
            this.prevNode = prevNode;
            this.dir = dir;
            this.distance1 = distance1;
            this.distance2 = distance2;
        }

        void update(GraphNode newPrevNode, Direction newDir, int newDistance1) {
            this.prevNode = newPrevNode;
            this.dir = newDir;
            this.distance1 = newDistance1;
        }

        /**
         * The score the collector compares; for example, walked 3 plus route 5 gives 8.
         */
        int getDistance() {
            return distance1 + distance2;
        }
    }
}
