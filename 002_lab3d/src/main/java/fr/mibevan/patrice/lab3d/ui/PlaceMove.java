package fr.mibevan.patrice.lab3d.ui;

/**
 * Where a move out of a place in one direction leads: nowhere (a wall), to the neighbour on the
 * same floor, or to the neighbour on the floor above or below (through a staircase).
 */
enum PlaceMove {
    MOVE_NONE,
    MOVE_SAME_FLOOR,
    MOVE_UPPER_FLOOR,
    MOVE_LOWER_FLOOR
}
