/*
 * Defines the conjugation theme: its localized name, its help page and a fixed list of practices.
 * Each practice pairs a localized name with a data file from c0 to c20, resolved relative to this
 * package when first used. The help page is read from the classpath; when it is missing or cannot
 * be read, the theme name is returned instead.
 */
package fr.mibevan.patrice.savolo.conjug;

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

public class ConjugThema implements Thema {

    private static final Logger LOGGER = LogManager.getLogger(ConjugThema.class);

    /**
     * Package-visible message bundle for the theme and practice names. ConjugPlayController and
     * ConjugConfigController load the same bundle name separately.
     */
    static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.conjug.data.i18n");

    private final List<Practice> practices;

    {
        // Runs in the instance initializer, before any constructor body, so each practice receives
        // this theme while the theme is still being built; the practices only store it. The list
        // is immutable and holds 21 entries, in the order getPractices returns them.
        practices = List.of(
                new ConjugPractice(this, I18N.getString("practice.c0.name"), "data/c0.txt"),
                new ConjugPractice(this, I18N.getString("practice.c1.name"), "data/c1.txt"),
                new ConjugPractice(this, I18N.getString("practice.c2.name"), "data/c2.txt"),
                new ConjugPractice(this, I18N.getString("practice.c3.name"), "data/c3.txt"),
                new ConjugPractice(this, I18N.getString("practice.c4.name"), "data/c4.txt"),
                new ConjugPractice(this, I18N.getString("practice.c5.name"), "data/c5.txt"),
                new ConjugPractice(this, I18N.getString("practice.c6.name"), "data/c6.txt"),
                new ConjugPractice(this, I18N.getString("practice.c7.name"), "data/c7.txt"),
                new ConjugPractice(this, I18N.getString("practice.c8.name"), "data/c8.txt"),
                new ConjugPractice(this, I18N.getString("practice.c9.name"), "data/c9.txt"),
                new ConjugPractice(this, I18N.getString("practice.c10.name"), "data/c10.txt"),
                new ConjugPractice(this, I18N.getString("practice.c11.name"), "data/c11.txt"),
                new ConjugPractice(this, I18N.getString("practice.c12.name"), "data/c12.txt"),
                new ConjugPractice(this, I18N.getString("practice.c13.name"), "data/c13.txt"),
                new ConjugPractice(this, I18N.getString("practice.c14.name"), "data/c14.txt"),
                new ConjugPractice(this, I18N.getString("practice.c15.name"), "data/c15.txt"),
                new ConjugPractice(this, I18N.getString("practice.c16.name"), "data/c16.txt"),
                new ConjugPractice(this, I18N.getString("practice.c17.name"), "data/c17.txt"),
                new ConjugPractice(this, I18N.getString("practice.c18.name"), "data/c18.txt"),
                new ConjugPractice(this, I18N.getString("practice.c19.name"), "data/c19.txt"),
                new ConjugPractice(this, I18N.getString("practice.c20.name"), "data/c20.txt")
        );
    }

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
        try (InputStream is = getClass().getResourceAsStream("data/help.html")) {
            if (is != null) {
                // Lines are rejoined with '\n', so CRLF endings become LF and the result has no
                // trailing newline.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                return br.lines().collect(Collectors.joining("\n"));
            }
            LOGGER.error("Help page not found for thema {}", this);
        } catch (IOException exc) {
            LOGGER.error("Error reading help page for thema {}", this, exc);
        }
        // Reached when the page is missing or reading failed; the theme name then serves as
        // minimal help text.
        return this.toString();
    }
}
