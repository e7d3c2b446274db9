/*
 * Defines the characters theme with three practices (uppercase letters, lowercase letters and
 * digits), whose names and theme title come from a resource bundle. The help text is read from an
 * HTML resource beside the class, and the theme name is returned if it cannot be read.
 */
package fr.mibevan.patrice.savolo.chars;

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

public class CharsThema implements Thema {
    private static final Logger LOGGER = LogManager.getLogger(CharsThema.class);

    /**
     * Loaded when the class is initialized, so a missing bundle fails class initialization rather
     * than a later lookup.
     */
    static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.chars.data.i18n");

    /**
     * Each practice gets this theme during field initialization; CharsPractice only stores the
     * reference.
     */
    private final List<Practice> practices = List.of(
        new CharsPractice(this, I18N.getString("practice.uppercase-letters.name"),  "ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
        new CharsPractice(this, I18N.getString("practice.lowercase-letters.name"), "abcdefghijklmnopqrstuvwxyz"),
        new CharsPractice(this, I18N.getString("practice.digits.name"),            "0123456789"));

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
        // Try-with-resources closes the stream on every path. Lines are rejoined with "\n", which
        // drops any trailing newline.
        try (InputStream is = this.getClass().getResourceAsStream("data/help.html")) {
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                return br.lines().collect(Collectors.joining("\n"));
            } else {
                LOGGER.error("Help page not found for thema {}", this);
            }
        } catch (IOException exc) {
            LOGGER.error("Error reading help page for thema {}", this, exc);
        }
        // return thema name if help content is not found
        return this.toString();
    }
}
