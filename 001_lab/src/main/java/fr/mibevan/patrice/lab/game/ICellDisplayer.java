/*
 * Receives game data, queues cell repaints, then repaints on demand.
 */
package fr.mibevan.patrice.lab.game;

public interface ICellDisplayer {

  void setGameData(GameData gameData);

  void needRepaint(int line, int col);

  void repaintNow();
}
