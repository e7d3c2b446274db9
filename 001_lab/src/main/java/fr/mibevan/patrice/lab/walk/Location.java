package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

/**
 * Static methods on a location encoded in integer
 */
public final class Location {

    private Location() {}


    public static int getLocation(int line, int col) {
        // Line in the upper 16 bits, column in the lower 16: line 3, column 5 gives 0x30005. The
        // column must stay within 0..65535, or it spills into the line bits.
        return (line << 16) | col;
    }


    public static int getLine(int location) {
        // Unsigned shift, so the line always reads as non-negative.
        return location >>> 16;
    }


    public static int getCol(int location) {
        return location & 0xFFFF;
    }


    /**
     * step counts cells: step 2 moves two cells along dir.
     */
    public static int getRelLoc(int location, int step, Direction dir) {
        return getLocation(
                getLine(location) + dir.getLineDelta() * step,
                getCol(location) + dir.getColDelta() * step
        );
    }


    /**
     * Get the ordinary route distance between the 2 location
     *
     * @param location1 first location
     * @param location2 other location
     * @return the route distance
     */
    public static int getRouteDistance(int location1, int location2) {
        int deltaLine = getLine(location1) - getLine(location2);
        int deltaCol = getCol(location1) - getCol(location2);
        // Deltas of 3 lines and 4 columns give 7.
        return Math.abs(deltaLine) + Math.abs(deltaCol);
    }


    /**
     * Get the crow flies distance between the 2 location
     *
     * @param location1 first location
     * @param location2 other location
     * @return the crow flight distance, rounded up
     */
    public static int getAirlineDistance(int location1, int location2) {
        int deltaLine = getLine(location1) - getLine(location2);
        int deltaCol = getCol(location1) - getCol(location2);
        // Deltas 3 and 4 give 5; deltas 1 and 1 give the square root of 2, rounded up to 2.
        return (int) Math.ceil(Math.sqrt((double) (deltaLine * deltaLine) + deltaCol * deltaCol));
    }


    public static String toString(int location) {
        return "L" + getLine(location) + "C" + getCol(location);
    }


}
