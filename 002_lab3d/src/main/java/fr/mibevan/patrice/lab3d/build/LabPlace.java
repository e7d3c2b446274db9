/*
 * Holds one shared, immutable object for each combination of place kind and direction, so the
 * labyrinth grid can store references instead of fresh objects per cell. getInstance fills a
 * nested EnumMap cache on demand, and instanceCount records how many distinct objects were ever
 * built. getRepresentation turns a place into the single character used in the text dump.
 */
package fr.mibevan.patrice.lab3d.build;

import java.util.EnumMap;
import java.util.Map;

public class LabPlace {
    private static final Map<PlaceKind, Map<Dir, LabPlace>> INSTANCES = new EnumMap<>(PlaceKind.class);
    /**
     * Incremented only in the constructor, which runs once per (kind, dir) pair, so it can never
     * exceed 8 kinds × 4 directions = 32.
     */
    private static int instanceCount;

    /**
     * Repeated calls with the same pair return the very same object, because the inner
     * computeIfAbsent creates it only on the first request.
     */
    public static LabPlace getInstance(PlaceKind kind, Dir dir) {
        return INSTANCES.computeIfAbsent(kind, k -> new EnumMap<>(Dir.class)).computeIfAbsent(dir,
                d -> new LabPlace(kind, dir));
    }

    static int getInstanceCount() {
        return instanceCount;
    }

    private final PlaceKind kind;
    private final Dir dir;

    private LabPlace(PlaceKind kind, Dir dir) {
        this.kind = kind;
        this.dir = dir;
        instanceCount++;
    }

    public PlaceKind getKind() {
        return kind;
    }

    public Dir getDir() {
        return dir;
    }

    /**
     * Walls and alleys ignore the direction; the three staircase kinds each use a different letter
     * or digit per direction. The switch expressions have no default, so adding a constant to
     * PlaceKind or Dir will not compile until it is handled here.
     */
    public char getRepresentation() {
        return switch (kind) {
            case WALL, DEFINITIVE_WALL -> 'W';
            case ALLEY, DEFINITIVE_ALLEY -> ' ';
            case STAIRCASE_GROUND -> switch (dir){
                case LINE_PLUS_X -> 'V';
                case COLUMN_PLUS_Z -> 'D';
                case LINE_MINUS_X -> 'A';
                case COLUMN_MINUS_Z -> 'C';
            };
            case STAIRCASE_CEILING -> switch (dir){
                case LINE_PLUS_X -> 'v';
                case COLUMN_PLUS_Z -> 'd';
                case LINE_MINUS_X -> 'a';
                case COLUMN_MINUS_Z -> 'c';
            };
            case STAIRCASE_GROUNDCEILING -> switch (dir){
                case LINE_PLUS_X -> '2';
                case COLUMN_PLUS_Z -> '6';
                case LINE_MINUS_X -> '8';
                case COLUMN_MINUS_Z -> '4';
            };
            case ALLEY_EXIT -> 'S';
        };
    }

    @Override
    public String toString() {
        return "LabPlace k=" + kind + " dir=" + dir + " r=" + getRepresentation();
    }
}
