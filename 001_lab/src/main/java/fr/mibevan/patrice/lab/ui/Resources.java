package fr.mibevan.patrice.lab.ui;

import java.util.ResourceBundle;

/**
 * Java resources for the current package.
 */
final class Resources {

  // fixed values, cannot be translated
  static final ResourceBundle FIXED =
      ResourceBundle.getBundle("fr.mibevan.patrice.lab.ui.fixed");
  // internationalized contents, translatable
  static final ResourceBundle I18N =
      ResourceBundle.getBundle("fr.mibevan.patrice.lab.ui.i18n");
  // codes of internationalized keys
  static final ResourceBundle I18N_KEYCODE =
      ResourceBundle.getBundle("fr.mibevan.patrice.lab.ui.i18nKeyCode");

  /**
   * This class only holds bundles and is never instantiated. The bundles load on first use of the
   * class, and a missing one fails that first use.
   */
  private Resources() {}
}
