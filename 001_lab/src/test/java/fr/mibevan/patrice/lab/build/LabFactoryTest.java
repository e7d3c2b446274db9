/*
 * Checks the labyrinths built by LabFactory through a graph view of their alley cells. graphOf
 * counts the alleys and the pairs of alleys side by side, then runs a breadth-first search from
 * the first alley to count how many it reaches. A labyrinth counts as perfect when every alley is
 * reached and there is exactly one link fewer than alleys, so the alley graph is a tree. With 1f
 * as its third argument, the factory is expected to add alleys and loops.
 */
package fr.mibevan.patrice.lab.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LabFactoryTest {

    /**
     * Alley cells, the pairs of neighbouring alleys, and the alleys reached from the first one.
     */
    private record Graph(int alleys, int links, int reached) {
    }

    private static Graph graphOf(Labyrinth lab) {
        int alleys = 0;
        int links = 0;
        int first = -1;
        for (int l = 0; l < lab.getLineCount(); l++) {
            for (int c = 0; c < lab.getColCount(); c++) {
                if (lab.isAlley(l, c)) {
                    alleys++;
                    first = first < 0 ? l * lab.getColCount() + c : first;
                    // Only the neighbour below and the neighbour to the right are counted, so each
                    // adjacent pair of alleys adds one link, not two.
                    links += (l + 1 < lab.getLineCount() && lab.isAlley(l + 1, c) ? 1 : 0)
                            + (c + 1 < lab.getColCount() && lab.isAlley(l, c + 1) ? 1 : 0);
                }
            }
        }
        var seen = new boolean[lab.getLineCount() * lab.getColCount()];
        var queue = new ArrayDeque<>(List.of(first));
        seen[first] = true;
        int reached = 0;
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            reached++;
            int l = cell / lab.getColCount();
            int c = cell % lab.getColCount();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nl = l + d[0];
                int nc = c + d[1];
                // A neighbour is queued only if it lies inside the grid, is an alley and is not
                // yet seen; it is marked when queued, so no cell enters the queue twice and
                // reached counts each reachable alley once.
                if (nl >= 0 && nl < lab.getLineCount() && nc >= 0 && nc < lab.getColCount() && lab.isAlley(nl, nc)
                        && !seen[nl * lab.getColCount() + nc]) {
                    seen[nl * lab.getColCount() + nc] = true;
                    queue.add(nl * lab.getColCount() + nc);
                }
            }
        }
        return new Graph(alleys, links, reached);
    }

    @Test
    void theLabyrinthIsPerfectInBothOrientations() {
        // A wide size and a tall size, so swapping lines and columns would fail one of the size
        // assertions.
        for (int[] size : new int[][] {{21, 41}, {41, 21}}) {
            List<Integer> progress = new ArrayList<>();
            // progress::add collects every value the factory reports; the last one must be 100.
            var lab = new LabFactory(size[0], size[1], 0f).newInstance(progress::add, 3);
            assertEquals(size[0], lab.getLineCount());
            assertEquals(size[1], lab.getColCount());
            var graph = graphOf(lab);
            assertEquals(graph.alleys(), graph.reached(), "every alley is reachable");
            assertEquals(graph.alleys() - 1, graph.links(), "no loop");
            assertEquals(100, progress.getLast());
        }
    }

    @Test
    void anEasierLabyrinthHasMoreWallsRemoved() {
        var perfect = graphOf(new LabFactory(31, 31, 0f).newInstance(_ -> { }, 2));
        var easy = graphOf(new LabFactory(31, 31, 1f).newInstance(_ -> { }, 2));
        assertEquals(easy.alleys(), easy.reached());
        assertTrue(easy.links() > easy.alleys() - 1, "loops");
        // graphOf counts only alley cells, so walls turned into alleys raise the alley count.
        assertTrue(easy.alleys() > perfect.alleys());
    }
}
