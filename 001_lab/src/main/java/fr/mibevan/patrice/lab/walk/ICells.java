package fr.mibevan.patrice.lab.walk;

/**
 * An abstraction to a matrix of Cells, to avoid a direct dependency in the GraphBuilder class to Cells
 */
public interface ICells {
    boolean isAlley(int location);

    /**
     * True for a dynamited location the given actor has not yet noticed.
     */
    boolean isDynamitedUnaware(int location, int actorNumber);

    void setDynamitedAware(int location, int actorNumber);
}
