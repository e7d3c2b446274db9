/*
 * Loads one practice's questions from a UTF-8 classpath resource, one question per line with
 * fields separated by '@', and collects the verbs and persons they use. Verbs are kept sorted,
 * persons in order of first appearance. Bad lines and read errors are logged and skipped rather
 * than thrown, so loading always returns, possibly with few or no questions.
 */
package fr.mibevan.patrice.savolo.conjug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

public class ConjugResources {

    private static final Logger LOGGER = LogManager.getLogger(ConjugResources.class);

    private final String resourceName;
    private final List<ConjugQuestion> questions = new ArrayList<>();
    private final Set<String> verbs = new TreeSet<>();
    private final Set<String> persons = new LinkedHashSet<>();

    static ConjugResources loadResources(String resourceName) {
        ConjugResources conjugResources = new ConjugResources(resourceName);
        conjugResources.loadFromFile();
        return conjugResources;
    }

    private ConjugResources(String resourceName) {
        this.resourceName = resourceName;
    }

    List<ConjugQuestion> getQuestions() {
        return questions;
    }

    Set<String> getVerbs() {
        return verbs;
    }

    Set<String> getPersons() {
        return persons;
    }

    private void loadFromFile() {
        int lineNumber = 0;
        try (LineNumberReader lnr = getResourceReader()) {
            String line;
            while ((line = lnr.readLine()) != null) {
                lineNumber = lnr.getLineNumber();
                // The limit of 6 keeps trailing empty fields. It also makes a line with an extra
                // '@' split into six parts, which is then rejected. A valid line has exactly five
                // fields: verb, person, begin, expected answer and end text.
                @NonNull String[] parts = line.split("@", 6);
                if (parts.length != 5) {
                    LOGGER.error("Invalid line #{} in resource {} : {}", lineNumber, resourceName, line);
                    continue;
                }
                addQuestion(new ConjugQuestion(parts[0], parts[1], parts[2], parts[3], parts[4]));
            }
        } catch (IOException exc) {
            LOGGER.error("Read error after line #{} in resource {}", lineNumber, resourceName, exc);
        }
    }

    private void addQuestion(ConjugQuestion q) {
        questions.add(q);
        verbs.add(q.getRule());
        persons.add(q.getPerson());
    }

    private LineNumberReader getResourceReader() {
        Reader r;
        // The name is resolved relative to this class's package.
        InputStream is = ConjugResources.class.getResourceAsStream(resourceName);
        if (is != null) {
            r = new InputStreamReader(is, StandardCharsets.UTF_8);
        } else {
            LOGGER.error("Missing resource file {}", resourceName);
            // With no resource, this one-line text is parsed instead; it splits into five fields,
            // so the practice gets a single question rather than none.
            r = new StringReader("@@erreur@@\n");
        }
        return new LineNumberReader(r);
    }
}
