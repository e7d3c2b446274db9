/**
 * Requires toolkit, JavaFX and Log4j; exports only the ui package, to javafx.graphics.
 */
module fr.mibevan.patrice.lab3d {
    requires fr.mibevan.patrice.toolkit;
    requires javafx.base;
    requires javafx.graphics;
    requires transitive javafx.controls;
    requires org.apache.logging.log4j;

    exports fr.mibevan.patrice.lab3d.ui to javafx.graphics;
}
