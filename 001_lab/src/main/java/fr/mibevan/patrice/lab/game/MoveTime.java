/*
 * Holds the System.nanoTime moment of an actor's next move: each move pushes it forward by a fixed
 * delta, and a pause only ever pushes it later.
 */
package fr.mibevan.patrice.lab.game;

/**
 * The time to move, for an actor.
 */
class MoveTime {
    private long deltaTime;
    private long nextMove;

    MoveTime(long deltaTime) {
        this.nextMove = System.nanoTime();
        this.deltaTime = deltaTime;
    }

    void setDeltaTime(long deltaTime) {
        this.deltaTime = deltaTime;
    }

    long getNextMove() {
        return nextMove;
    }

    void moveDone() {
        nextMove += deltaTime;
    }

    void pause(long wait) {
        long newNextMove = System.nanoTime() + wait;
        // Comparing the difference stays right when nanoTime wraps; with nextMove 100, now 50 and
        // wait 30, 80 is earlier and nextMove stays 100.
        if (newNextMove - nextMove > 0) {
            nextMove = newNextMove;
        }
    }
}
