/**
 * Declares the application module. It exports the plugin package to everyone and the UI package
 * only to javafx.graphics. It both uses and provides Thema implementations, which Context
 * discovers through ServiceLoader.
 */
module fr.mibevan.patrice.savolo {

  requires fr.mibevan.patrice.toolkit;
  requires javafx.base;
  requires javafx.graphics;
  requires transitive javafx.media;
  requires javafx.web;
  requires transitive javafx.controls;
  requires org.jspecify;
  requires org.kordamp.ikonli.javafx;
  requires org.apache.logging.log4j;

  exports fr.mibevan.patrice.savolo.spi;
  exports fr.mibevan.patrice.savolo.ui to javafx.graphics;

  uses fr.mibevan.patrice.savolo.spi.Thema;

  provides fr.mibevan.patrice.savolo.spi.Thema with
      fr.mibevan.patrice.savolo.chars.CharsThema,
      fr.mibevan.patrice.savolo.conjug.ConjugThema,
      fr.mibevan.patrice.savolo.geo.GeoThema,
      fr.mibevan.patrice.savolo.oper.OperThema;
}
