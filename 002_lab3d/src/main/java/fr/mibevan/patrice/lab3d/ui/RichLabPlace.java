package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.lab3d.build.Dir;
import fr.mibevan.patrice.lab3d.build.PlaceKind;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A place with its move in every direction. One shared instance per kind, direction and moves,
 * however many grid cells use it.
 */
final class RichLabPlace {
    private static final Map<List<Object>, RichLabPlace> INSTANCES = new ConcurrentHashMap<>();

    private final PlaceKind kind;
    private final Dir dir;
    private final Map<Dir, PlaceMove> moves;

    /**
     * The moves are copied, so the caller may reuse or change its map.
     */
    static RichLabPlace getInstance(PlaceKind kind, Dir dir, Map<Dir, PlaceMove> moves) {
        var movesCopy = new EnumMap<>(moves);
        return INSTANCES.computeIfAbsent(List.of(kind, dir, movesCopy), k -> new RichLabPlace(kind, dir, movesCopy));
    }

    static int getInstanceCount() {
        return INSTANCES.size();
    }

    private RichLabPlace(PlaceKind kind, Dir dir, Map<Dir, PlaceMove> moves) {
        this.kind = kind;
        this.dir = dir;
        this.moves = moves;
    }

    PlaceKind getKind() {
        return kind;
    }

    Dir getDir() {
        return dir;
    }

    PlaceMove getMove(Dir moveDir) {
        return moves.get(moveDir);
    }
}
