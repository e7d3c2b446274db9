package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Memory of a labyrinth: nodes indexed by location, connected by alleys.
 */
public class Graph {

  /**
   * A TreeMap, so stream() and toString() list nodes by ascending location.
   */
  private final Map<Integer, GraphNode> nodeMap = new TreeMap<>();
  // locations of known nodes not visited yet
  private final Deque<Integer> returnLocations = new ArrayDeque<>();
  private GraphNode currentNode;

  /**
   * Create Graph with a single source {@code Graphnode} in current node and
   * with all directions unknown.
   */
  public Graph(int initialLocation) {
    // ajout du node "racine"
    currentNode = GraphNode.createUnknownNode(initialLocation);
    nodeMap.put(initialLocation, currentNode);
    // The root is queued as a return location like any other new node.
    returnLocations.addLast(initialLocation);
  }

  public void declareWall(Direction dir) {
    // Declaring an existing wall again does nothing. An existing alley can't become a wall.
    if (!currentNode.isWall(dir)) {
      if (currentNode.isAlley(dir)) {
        throw new UnsupportedOperationException("replacing an alley by a wall isn't supported");
      }
      currentNode.setWall(dir);
    }
  }

  /**
   * Mark a {@code Direction} as an alley. The {@code Direction} can be
   * unexplored or a wall
   * 
   * @param dir direction of the alley
   */
  public void declareAlley(Direction dir) {
    if (!currentNode.isAlley(dir)) {
      // Neighbour nodes sit 2 steps away, matching the alley distance of 2 below.
      int neighborLocation = Location.getRelLoc(currentNode.getLocation(), 2, dir);

      // a new neighbour is also queued as a return location
      GraphNode neighbourNode = nodeMap.computeIfAbsent(neighborLocation, loc -> {
        // The mapping function runs only for a new location, so only new nodes are queued.
        returnLocations.addLast(loc);
        return GraphNode.createUnknownNode(loc);
      });

      // create and attach alley
      GraphLink alley = new GraphLink(currentNode, neighbourNode, 2);
      currentNode.setAlley(dir, alley);
      // Both ends share one GraphLink object.
      neighbourNode.setAlley(dir.getOpposite(), alley);
    }
  }

  public void forget(Collection<GraphNode> nodes) {
    // Links from the current node to forgotten nodes are marked as forgotten, not removed.
    for (Direction dir : currentNode.alleyDirSet()) {
      GraphNode otherNode = currentNode.getAlley(dir).getOtherExtremity(currentNode);
      if (nodes.contains(otherNode)) {
        currentNode.setForgotten(dir);
      }
    }

    for (GraphNode node : nodes) {
      // The current node stays in the map even when it is listed in nodes.
      if (!node.equals(currentNode)) {
        nodeMap.remove(node.getLocation());
        returnLocations.remove(node.getLocation());
      }
    }
  }

  /**
   * Déplace le noeud courant suivant l'alley demandée.
   * 
   * @param dir direction de l'alley
   */
  public void moveCurrentNode(Direction dir) {
    // update current node
    currentNode = currentNode.getAlley(dir).getOtherExtremity(currentNode);
    // A visited node is no longer pending as a return location.
    returnLocations.remove(currentNode.getLocation());
  }

  public void splitLink(GraphNode startNode, Direction startNodeStartLinkDir, int startLinkDistance,
      Direction midNodeStartLinkDir, int midLocation, Direction midNodeEndLinkDir) {
    if (nodeMap.get(midLocation) != null) {
      throw new IllegalArgumentException("a node exists already at location "
          + Location.toString(midLocation));
    }

    if (startLinkDistance <= 0) {
      throw new IllegalArgumentException("startLinkDistance should be positive");
    }

    GraphLink alley = startNode.getAlley(startNodeStartLinkDir);
    // The split point must lie strictly inside the alley, so both halves are positive. For
    // example, 6 split at 2 gives 2 and 4.
    if (startLinkDistance >= alley.getDistance()) {
      throw new IllegalArgumentException("startLinkDistance is too large");
    }

    GraphNode endNode = alley.getOtherExtremity(startNode);

    // prepare the split
    GraphNode midNode = GraphNode.createKnownNode(midLocation);
    nodeMap.put(midLocation, midNode);

    GraphLink startAlley = new GraphLink(startNode, midNode, startLinkDistance);
    GraphLink endAlley =
        new GraphLink(midNode, endNode, alley.getDistance() - startLinkDistance);

    // replace all attributes
    startNode.setAlley(startNodeStartLinkDir, startAlley);
    midNode.setAlley(midNodeStartLinkDir, startAlley);
    midNode.setAlley(midNodeEndLinkDir, endAlley);
    // endNode's side is found through the old alley, which it still holds until this call replaces
    // it.
    endNode.setAlley(endNode.getDirection(alley), endAlley);
  }

  /**
   * Merge both links of given node into a virtual link and remove the node. The
   * node must not be the current one, must be fully known, have exactly two
   * alleys and no forgotten link.
   * 
   * @param node node to merge
   */
  public void mergeLinks(GraphNode node) {
    // validation
    if (node == currentNode) {
      throw new IllegalArgumentException("the current node can't be removed");
    }
    if (!node.isFullyKnown()) {
      throw new IllegalArgumentException("only fully unexplored nodes can be removed");
    }
    if (node.getAlleyCount() != 2) {
      throw new IllegalArgumentException("only nodes with exactly 2 alleys can be removed");
    }
    if (node.getForgottenCount() != 0) {
      throw new IllegalArgumentException("nodes with forgotten links can't be removed");
    }

    // get merged elements
    Iterator<Direction> alleyDirs = node.alleyDirSet().iterator();
    GraphLink alley0 = node.getAlley(alleyDirs.next());
    GraphLink alley1 = node.getAlley(alleyDirs.next());
    GraphNode extremity0 = alley0.getOtherExtremity(node);
    GraphNode extremity1 = alley1.getOtherExtremity(node);

    // create virtual link = real link 0 + real link 1
    GraphLink mergedAlley =
        new GraphLink(extremity0, extremity1, alley0.getDistance() + alley1.getDistance());

    // changer les "alleys" des deux autres nodes pour qu'ils pointent sur alley
    extremity0.setAlley(extremity0.getDirection(alley0), mergedAlley);
    extremity1.setAlley(extremity1.getDirection(alley1), mergedAlley);
    nodeMap.remove(node.getLocation());
  }

  public GraphNode getCurrentNode() {
    return currentNode;
  }

  public Optional<GraphNode> getNode(int location) {
    return Optional.ofNullable(nodeMap.get(location));
  }

  /**
   * Whether the current node is a natural crossing of the maze, that is not a
   * fully known point with exactly two walls.
   * 
   * @return whether the current point is a limit of search space
   */
  public boolean atNaturalNode() {
    // A fully known node with exactly two walls is only a corridor point. Any other node counts as
    // a crossing.
    return !currentNode.isFullyKnown() || currentNode.getWallCount() != 2;
  }

  public Stream<GraphNode> stream() {
    return this.nodeMap.values().stream();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (GraphNode node : nodeMap.values()) {
      builder.append(node);
      for (Direction dir : Direction.DIRECTIONS) {
        builder.append(' ');
        builder.append(dir.toString().charAt(0));
        builder.append(':');
        builder.append(node.toString(dir));
      }
      builder.append('\n');
    }
    return builder.toString();
  }

}
