package fr.mibevan.patrice.savolo.spi;

import java.util.List;

/**
 * A thema. A set of {@link Practice}. Displayed on a root frame page.
 */
public interface Thema {

    /**
     * A name for the thema. Will be shown.
     *
     * @return the name.
     */
    @Override
    String toString();

    /**
     * A list of practices.
     *
     * @return the list of practices.
     */
    List<Practice> getPractices();

    /**
     * A HTML fragment text, displayed in the Help.
     *
     * @return the HTML fragment as a String.
     */
    String getHelpContent();

}
