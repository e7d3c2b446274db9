/*
 * Session phases: IDLE, PREPARING while data builds, then RUNNING.
 */
package fr.mibevan.patrice.lab.game;

public enum GameState {
  IDLE, PREPARING, RUNNING
}
