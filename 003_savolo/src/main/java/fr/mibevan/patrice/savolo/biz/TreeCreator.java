package fr.mibevan.patrice.savolo.biz;

import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a TreeItem tree from items given in outline order with their depths. Depth 0 starts a new
 * detached root. A deeper item climbs up from the last item until it reaches its parent level,
 * then attaches there: with depths 0, 1, 2, 1, the last item climbs back to the root. A depth gap
 * greater than one is logged, but the item still attaches to the last item. getRoot climbs up from
 * the last added item.
 */
class TreeCreator<T> {

    private static final Logger LOGGER = LogManager.getLogger(TreeCreator.class);

    private TreeItem<T> item;
    private int depth;

    TreeCreator(T defaultValue) {
        item = new TreeItem<>(defaultValue);
        depth = 0;
    }

    void addItem(int newDepth, T value) {
        var node = new TreeItem<>(value);
        if (newDepth > 0) {
            while (newDepth <= depth && item.getParent() != null) {
                item = item.getParent();
                --depth;
            }
            if (depth != newDepth - 1) {
                LOGGER.error("wrong depth {} for {}", newDepth, value);
            }
            item.getChildren().add(node);
        }
        item = node;
        depth = newDepth;
    }

    TreeItem<T> getRoot() {
        var node = item;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        return node;
    }
}
