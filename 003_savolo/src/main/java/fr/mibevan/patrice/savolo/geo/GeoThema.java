/*
 * Declares the geography theme as a fixed list of practices, each built from this theme, a
 * localized display name and a data key. It also supplies a localized theme name and an HTML help
 * page read from the class path. Text comes from the i18n bundle, which is loaded once when the
 * class initializes, and the help page falls back to the theme name when it cannot be read.
 */
package fr.mibevan.patrice.savolo.geo;

import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.Thema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoThema implements Thema {
    private static final Logger LOGGER = LogManager.getLogger(GeoThema.class);
    /**
     * Shared with the rest of the package; a missing bundle or key throws
     * MissingResourceException, here during class or instance initialization.
     */
    static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.geo.data.i18n");

    /**
     * Built once per instance, so getPractices returns the same immutable list on each call.
     */
    private final List<Practice> practices = List.of(
            new GeoPractice(this, I18N.getString("practice.francedep.name"), "francedep"),
            new GeoPractice(this, I18N.getString("practice.francereg1.name"), "francereg1"),
            new GeoPractice(this, I18N.getString("practice.francereg2.name"), "francereg2"),
            new GeoPractice(this, I18N.getString("practice.europol.name"), "europol"),
            new GeoPractice(this, I18N.getString("practice.afripol.name"), "afripol"),
            new GeoPractice(this, I18N.getString("practice.orienpol.name"), "orienpol"),
            new GeoPractice(this, I18N.getString("practice.asiepol.name"), "asiepol"),
            new GeoPractice(this, I18N.getString("practice.amnorpol.name"), "amnorpol"),
            new GeoPractice(this, I18N.getString("practice.amcenpol.name"), "amcenpol"),
            new GeoPractice(this, I18N.getString("practice.amsudpol.name"), "amsudpol"),
            new GeoPractice(this, I18N.getString("practice.austrpol.name"), "austrpol"));

    @Override
    public String toString() {
        return I18N.getString("thema.name");
    }

    @Override
    public List<Practice> getPractices() {
        return practices;
    }

    @Override
    public String getHelpContent() {
        // The path is relative to this class's package, and lines are joined with newlines, so a
        // final line break is not kept.
        try (InputStream is = getClass().getResourceAsStream("data/help.html")) {
            if (is != null) {
                var br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                return br.lines().collect(Collectors.joining("\n"));
            } else {
                LOGGER.error("Help page not found for thema {}", this);
            }
        } catch (IOException exc) {
            LOGGER.error("Error reading help page for thema {}", this, exc);
        }
        // Reached when the page is missing or cannot be read, so callers always get some text.
        return toString();
    }
}
