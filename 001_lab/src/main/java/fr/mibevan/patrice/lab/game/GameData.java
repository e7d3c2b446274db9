/*
 * Bundles the grid, the exit door location and the actors, and answers the renderer's per-cell
 * questions. One method gives the color to paint, chosen by whether the actor configuration shows
 * traces. The other gives the image to draw on top, if any.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.config.ActorConfig;

import javafx.scene.paint.Color;

/**
 * Key data of the game session.
 *
 * @param cells      the labyrinth data and state
 * @param doorLocation the labyrinth exit door location
 * @param actors     the actors
 */
public record GameData(Cells cells, int doorLocation, Actors actors) {
    public Color getColor(final int cellLine, final int cellCol) {
        // The encoder is chosen on each call, so toggling traces shows on the next paint.
        final CellOps.OpGetInt op = actors.getActorsConfig().isShownTraces() ? Cell::getEncodedColorWithTraces :
                Cell::getEncodedColorWithoutTraces;
        final int encodedColor = cells.getField(cellLine, cellCol, op);
        return CellColorEncoding.getColor(encodedColor, actors.getActorsConfig());
    }

    public String getImageName(final int cellLine, final int cellCol) {
        // An actor's image takes priority over a gadget under it. Outside the grid the tests see a
        // wall and fail, so getField is never reached with an out-of-range position.
        if (cells.test(cellLine, cellCol, Cell::isPresentActor)) {
            final int actorNumber = cells.getField(cellLine, cellCol, Cell::getActorNumber);
            final ActorConfig actorConfig = actors.getActorsConfig().getActorConfig(actorNumber);
            return actorConfig.getImageName();
        }
        if (cells.test(cellLine, cellCol, Cell::isGadgetedAlley)) {
            final int gadgetNumber = cells.getField(cellLine, cellCol, Cell::getGadgetNumber);
            return Gadget.getGadget(gadgetNumber).getImageName();
        }
        // Null means nothing to draw: a wall, or an alley with neither an actor nor a gadget.
        return null;
    }
}
