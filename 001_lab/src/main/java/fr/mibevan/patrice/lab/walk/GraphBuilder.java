package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Record information in a graph about the alleys the agent is exploring.
 */
public class GraphBuilder {

    private final ICells cells;
    private final Graph graph;
    /**
     * Used only to query and record which dynamited cells this actor has noticed.
     */
    private final int actorNumber;


    /**
     * The graph starts with a single node at initialLocation, which is the current node.
     */
    public GraphBuilder(ICells cells, int initialLocation, int actorNumber) {
        this.cells = cells;
        this.graph = new Graph(initialLocation);
        this.actorNumber = actorNumber;
    }


    /**
     * Look around from current location and record alleys.
     */
    public void lookup() {
        int currentLocation = this.getLocation();
        for (Direction dir : Direction.DIRECTIONS) {
            int neighbourLocation = Location.getRelLoc(currentLocation, 1, dir);
            if (this.cells.isAlley(neighbourLocation)) {
                // A dynamited neighbour this actor had not noticed is marked as noticed on sight,
                // so isAlleyKnownByActor counts it from now on.
                if (this.cells.isDynamitedUnaware(neighbourLocation, this.actorNumber)) {
                    this.cells.setDynamitedAware(neighbourLocation, this.actorNumber);
                }
                // A direction first recorded as a wall can turn into an alley; the far node must
                // then be linked in, not just declared.
                if (this.graph.getCurrentNode().isWall(dir)) {
                    this.replaceWallByAlley(dir);
                } else if (this.graph.getCurrentNode().isUnexplored(dir)) {
                    this.graph.declareAlley(dir);
                    this.simplifyIfPossible(dir);
                }
            } else {
                // Any neighbour that is not an alley is declared a wall, whatever was recorded
                // before.
                this.graph.declareWall(dir);
            }
        }
    }


    /**
     * Move from current location, one cell towards dir, and record this move in the graph.
     * Must be in a tunnel, i.e. in a alley and have only 2 alleys from this cell
     * (this doesn't require a lookup() since forgotten links aren't counted as alleys)
     * At the end of the move, if there is other alley it must be already in the graph (so lookup() must have been done)
     *
     * @param dir the direction to move in
     * @throws IllegalArgumentException if we can't move forward
     */
    public void move(Direction dir) {
        // Note: if the dir is UNEXPLORED, there's no guarantee that it is free (it could be a wall)
        if (this.graph.getCurrentNode().isForgotten(dir)) {
            // if the link is known as forgotten, we assume it is an alley
            this.graph.declareAlley(dir);
        }
        // Rejects unexplored directions and walls; forgotten ones were turned into alleys just
        // above.
        if (!this.graph.getCurrentNode().isAlley(dir)) {
            throw new IllegalArgumentException("can only move in an alley");
        }
        // Nodes sit two cells apart: the cell at distance 1 is the alley itself, the node is at
        // distance 2.
        int newLocation = Location.getRelLoc(this.getLocation(), 2, dir);
        // With no node yet at the target, the link going through it is split there, 2 cells from
        // the current node, so the move always lands on a node.
        if (this.graph.getNode(newLocation).isEmpty()) {
            this.splitLink(this.graph.getCurrentNode(), dir, 2, dir.getOpposite(), newLocation);
        }
        // Order matters: the node just left may now be a plain corridor and is merged away first,
        // so the forget walk then follows the merged link.
        this.graph.moveCurrentNode(dir);
        this.simplifyIfPossible(dir.getOpposite());
        this.forgetIfPossible(dir.getOpposite());
    }


    /**
     * Replace the declared wall (which is not), by an empty alley in the graph
     *
     * @param dir the direction of the wall
     */
    public void replaceWallByAlley(Direction dir) {
        int targetLocation = Location.getRelLoc(this.graph.getCurrentNode().getLocation(), 2, dir);
        // Three known alleys at a target without a node make it a junction in the middle of an
        // existing link: the new alley plus both ends of that link. That link is split there
        // before the alley is declared.
        if (this.graph.getNode(targetLocation).isEmpty() && this.countAlleysKnownByActor(targetLocation) == 3) {
            this.searchLinkGoingThruAndSplit(targetLocation, dir.getOpposite());
        }
        this.graph.declareAlley(dir);
        this.simplifyIfPossible(dir);
    }


    /**
     * Merge the links of the node reached from the current node in the given direction, if that node is fully known,
     * has exactly two alleys and no forgotten link. Does nothing otherwise.
     *
     * @param dir the direction of the alley from the current node
     */
    private void simplifyIfPossible(Direction dir) {
        // A link looping back to the current node is never merged.
        GraphNode currentNode = this.graph.getCurrentNode();
        GraphLink link = currentNode.getAlley(dir);
        GraphNode node = link.getOtherExtremity(currentNode);
        if (node != currentNode && node.isFullyKnown() && node.getAlleyCount() == 2 && node.getForgottenCount() == 0) {
            this.graph.mergeLinks(node);
        }
    }


    /**
     * A node and the direction of one of its alleys, still to be followed.
     *
     * @param node the node the alley is attached to
     * @param dir  the direction of the alley from the node
     */
    record NodeAndDir(GraphNode node, Direction dir) {
    }

    /**
     * Forget the nodes reachable from the current node through the given direction.
     * If one of them isn't fully known, does nothing.
     * Calling forget(Direction) is faster, since fewer verifications are done
     *
     * @param dir the direction to explore from the current node
     */
    private void forgetIfPossible(Direction dir) {
        // Breadth-first walk over everything beyond dir; nothing is forgotten unless every reached
        // node is fully known.
        Deque<NodeAndDir> workQueue = new ArrayDeque<>();
        Set<GraphNode> doneSet = new HashSet<>();
        GraphNode currentNode = this.graph.getCurrentNode();

        workQueue.add(new NodeAndDir(currentNode, dir));
        // Seeding the current node stops the walk from coming back through it; it is still part of
        // the set passed to graph.forget.
        doneSet.add(currentNode);

        while (!workQueue.isEmpty()) {
            NodeAndDir nodeAndDir = workQueue.poll();
            GraphLink nextLink = nodeAndDir.node.getAlley(nodeAndDir.dir);
            GraphNode nextNode = nextLink.getOtherExtremity(nodeAndDir.node);
            // Already reached through another path of a cycle.
            if (doneSet.contains(nextNode)) {
                continue;
            }
            if (!nextNode.isFullyKnown()) {
                // Leaves before graph.forget, so a partial walk changes nothing.
                return;
            }
            DirectionSet nextDirections = nextNode.alleyDirSet();
            // Drop the link just arrived by, so the walk does not go back along it.
            nextDirections.remove(nextNode.getDirection(nextLink));
            for (Direction nextDir : nextDirections) {
                workQueue.add(new NodeAndDir(nextNode, nextDir));
            }
            doneSet.add(nextNode);
        }

        this.graph.forget(doneSet);
    }


    /**
     * Forget the nodes reachable from the current node through the given direction
     *
     * @param dir the direction to explore from the current node
     */
    public void forget(Direction dir) {
        // Same walk as forgetIfPossible without the fully-known check: everything beyond dir is
        // forgotten.
        Deque<NodeAndDir> workQueue = new ArrayDeque<>();
        Set<GraphNode> doneSet = new HashSet<>();
        GraphNode currentNode = this.graph.getCurrentNode();

        workQueue.add(new NodeAndDir(currentNode, dir));
        doneSet.add(currentNode);

        while (!workQueue.isEmpty()) {
            NodeAndDir nodeAndDir = workQueue.poll();
            GraphLink nextLink = nodeAndDir.node.getAlley(nodeAndDir.dir);
            GraphNode nextNode = nextLink.getOtherExtremity(nodeAndDir.node);
            if (doneSet.contains(nextNode)) {
                continue;
            }
            DirectionSet nextDirections = nextNode.alleyDirSet();
            nextDirections.remove(nextNode.getDirection(nextLink));
            for (Direction nextDir : nextDirections) {
                workQueue.add(new NodeAndDir(nextNode, nextDir));
            }
            doneSet.add(nextNode);
        }

        this.graph.forget(doneSet);
    }


    /**
     * Split the link in the graph.
     *
     * @param startNode                known free node in the graph
     * @param startNodeStartLinkDir    direction of the link we start from
     * @param startLinkDistance        distance from the start node to the middle one
     * @param midNodeStartLinkDir      direction of the start link, from the middle node
     * @param midLocation              location of the middle node
     */
    private void splitLink(
            GraphNode startNode, Direction startNodeStartLinkDir, int startLinkDistance,
            Direction midNodeStartLinkDir, int midLocation
    ) {
        // Throws IllegalArgumentException unless the middle location has exactly one known alley
        // besides midNodeStartLinkDir.
        Direction midNodeEndLinkDir = this.dirOfOtherAlleyKnownByActor(midLocation, midNodeStartLinkDir);
        this.graph.splitLink(
                startNode, startNodeStartLinkDir, startLinkDistance,
                midNodeStartLinkDir, midLocation, midNodeEndLinkDir
        );
    }


    /**
     * Finds the existing link passing through initialLocation, a new junction, and splits it
     * there. From each known alley except exceptDir, the path follows corridor cells until it
     * reaches a node whose alley points back along it.
     */
    private void searchLinkGoingThruAndSplit(int initialLocation, Direction exceptDir) {
        Deque<Directions> dirsToCheckQueue = new ArrayDeque<>();
        for (Direction dir : Direction.DIRECTIONS) {
            int midLoc = Location.getRelLoc(initialLocation, 1, dir);
            if (!dir.equals(exceptDir) && this.isAlleyKnownByActor(midLoc)) {
                Directions dirs = new Directions(false);
                dirs.addLast(dir);
                dirsToCheckQueue.addLast(dirs);
            }
        }
        while (!dirsToCheckQueue.isEmpty()) {
            Directions dirs = dirsToCheckQueue.pollFirst();
            int reachedLocation = dirs.getRelLoc(initialLocation, 2);
            this.graph.getNode(reachedLocation).ifPresentOrElse(reachedNode -> {
                Direction backDir = dirs.peekLast().getOpposite();
                // A reached node with no alley back in that direction ends the path without a
                // split.
                if (reachedNode.isAlley(backDir)) {
                    // The third alley at the junction, besides the path's first direction and
                    // exceptDir.
                    Direction midNodeEndLinkDir = this.dirOfOtherAlleyKnownByActor(
                            initialLocation, dirs.peekFirst(), exceptDir
                    );
                    // Two cells per recorded direction: a path of three directions gives a link of
                    // 6 from reachedNode to initialLocation.
                    this.graph.splitLink(
                            reachedNode, backDir, dirs.size() * 2,
                            dirs.peekFirst(), initialLocation, midNodeEndLinkDir
                    );
                    // Only the first matching node is used, so the split at initialLocation is
                    // made once.
                    dirsToCheckQueue.clear();
                }
            }, () -> {
                // Without a node, the path only goes on through a cell with exactly two known
                // alleys; any other cell drops it.
                if (this.countAlleysKnownByActor(reachedLocation) == 2) {
                    Direction backDir = dirs.peekLast().getOpposite();
                    // The same Directions is extended with the corridor's other exit and queued
                    // again.
                    dirs.addLast(this.dirOfOtherAlleyKnownByActor(reachedLocation, backDir));
                    dirsToCheckQueue.addLast(dirs);
                }
            });
        }
    }


    // === misc

    public int getLocation() {
        return this.graph.getCurrentNode().getLocation();
    }


    public Graph getGraph() {
        return this.graph;
    }


    /**
     * Links of the current node in excludedDirs are hidden as forgotten, at both ends, only while
     * function runs; finally restores them even if function throws.
     */
    public <R> R processAlteredGraph(DirectionSet excludedDirs, Function<Graph, R> function) {
        List<FullLink> removedLinks = this.alterGraph(excludedDirs);
        try {
            return function.apply(this.graph);
        } finally {
            restoreGraph(removedLinks);
        }
    }


    private List<FullLink> alterGraph(DirectionSet excludedDirs) {
        GraphNode node = this.graph.getCurrentNode();

        List<FullLink> result = new ArrayList<>();
        for (Direction dir : excludedDirs) {
            // Directions that are not alleys are left as they are and are not restored.
            if (node.isAlley(dir)) {
                GraphLink link = node.getAlley(dir);
                GraphNode otherNode = link.getOtherExtremity(node);
                Direction otherDir = otherNode.getDirection(link);
                result.add(new FullLink(node, dir, link.getDistance(), otherDir, otherNode));
                node.setForgotten(dir);
                otherNode.setForgotten(otherDir);
            }
        }
        return result;
    }


    private static void restoreGraph(List<FullLink> toBeRestoredLinks) {
        for (FullLink fullLink : toBeRestoredLinks) {
            // New GraphLink objects are built with the same ends and distance; references to the
            // old link objects no longer match the nodes, since getDirection relies on equals,
            // which GraphLink does not override.
            GraphLink link = new GraphLink(fullLink.node1, fullLink.node2, fullLink.distance);
            fullLink.node1.setAlley(fullLink.dir1, link);
            fullLink.node2.setAlley(fullLink.dir2, link);
        }
    }


    /**
     * Record information of a link in the graph to fully restore it once the node1 is not excluded anymore.
     *
     * @param node1    excluded node
     * @param dir1     node1 direction of the link
     * @param distance the initial distance of the link
     * @param dir2     node2 direction of the link
     * @param node2    not excluded node (hence not forgotten)
     */
    private record FullLink(GraphNode node1, Direction dir1, int distance, Direction dir2, GraphNode node2) {
    }


    private boolean isAlleyKnownByActor(int loc) {
        // A dynamited cell this actor has not noticed is not counted as an alley, so the graph
        // follows only what the actor has seen.
        return this.cells.isAlley(loc) && !this.cells.isDynamitedUnaware(loc, this.actorNumber);
    }


    private int countAlleysKnownByActor(int loc) {
        int alleyCount = 0;
        for (Direction dir : Direction.DIRECTIONS) {
            if (this.isAlleyKnownByActor(Location.getRelLoc(loc, 1, dir))) {
                alleyCount++;
            }
        }
        return alleyCount;
    }


    /**
     * Requires exactly one known alley around loc besides knownDir; none or several throw
     * IllegalArgumentException.
     */
    private Direction dirOfOtherAlleyKnownByActor(int loc, Direction knownDir) {
        Direction result = null;
        for (Direction dir : Direction.DIRECTIONS) {
            if (dir != knownDir && this.isAlleyKnownByActor(Location.getRelLoc(loc, 1, dir))) {
                if (result != null) {
                    throw new IllegalArgumentException("found several other alleys for this actor");
                }
                result = dir;
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("found no other alley for this actor");
        }
        return result;
    }


    /**
     * Same rule with two excluded directions, used at a junction.
     */
    private Direction dirOfOtherAlleyKnownByActor(int loc, Direction knownDir1, Direction knownDir2) {
        Direction result = null;
        for (Direction dir : Direction.DIRECTIONS) {
            if (dir != knownDir1 && dir != knownDir2 && this.isAlleyKnownByActor(Location.getRelLoc(loc, 1, dir))) {
                if (result != null) {
                    throw new IllegalArgumentException("found several other alleys for this actor");
                }
                result = dir;
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("found no other alley for this actor");
        }
        return result;
    }
}
