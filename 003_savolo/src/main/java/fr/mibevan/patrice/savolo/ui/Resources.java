package fr.mibevan.patrice.savolo.ui;

import java.util.ResourceBundle;

/**
 * The access point to the internationalized resources used to configure the
 * application.
 *
 */
public final class Resources {

    /**
     * Both bundles load for the default locale when this class initialises. A missing bundle makes
     * the class unusable.
     */
    private static final String FIXED_NAME = "fr.mibevan.patrice.savolo.ui.data.fixed";

    /**
     * The fixed configuration resources of the application.
     */
    public static final ResourceBundle FIXED = ResourceBundle.getBundle(FIXED_NAME);

    private static final String I18N_NAME = "fr.mibevan.patrice.savolo.ui.data.i18n";

    /**
     * The internationalized resources used to configure the application.
     */
    public static final ResourceBundle I18N = ResourceBundle.getBundle(I18N_NAME);

    private Resources() {
    }

}
