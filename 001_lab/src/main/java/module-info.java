/**
 * Declares the module's JavaFX, logging, preferences and toolkit dependencies, and exports only
 * the ui package, only to javafx.graphics.
 */
module fr.mibevan.patrice.lab {
    requires javafx.base;
    // Transitive, so modules reading this one also read javafx.controls.
    requires transitive javafx.controls;
    requires javafx.media;
    requires javafx.swing;
    requires org.kordamp.ikonli.javafx;

    requires fr.mibevan.patrice.toolkit;

    requires java.prefs;

    requires org.jspecify;

    requires org.apache.logging.log4j;

    exports fr.mibevan.patrice.lab.ui to javafx.graphics;
}
