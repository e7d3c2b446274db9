/*
 * Holds the verbs and persons a user picked for a practice, and turns that choice into UTF-8 bytes
 * and back, one name per line with verbs before persons. An empty set means no filter, so every
 * verb or person counts as selected.
 */
package fr.mibevan.patrice.savolo.conjug;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ConjugConfig {
    private final Set<String> verbs;
    private final Set<String> persons;

    ConjugConfig(Set<String> verbs, Set<String> persons) {
        this.verbs = verbs;
        this.persons = persons;
    }

    boolean selectedVerb(String verb) {
        return verbs.isEmpty() || verbs.contains(verb);
    }

    boolean selectedPerson(String person) {
        return persons.isEmpty() || persons.contains(person);
    }

    byte[] serialize() {
        return Stream.concat(verbs.stream(), persons.stream())
                .collect(Collectors.joining("\n"))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sorts each line into verbs or persons by checking it against the practice's names. A name
     * found in both sets goes to verbs, and lines that match neither are dropped.
     */
    static ConjugConfig deserialize(final byte[] bytes, ConjugPractice practice) {
        Set<String> supportedVerbs = practice.getVerbs();
        Set<String> supportedPersons = practice.getPersons();
        Set<String> selectedVerbs = HashSet.newHashSet(supportedVerbs.size());
        Set<String> selectedPersons = HashSet.newHashSet(supportedPersons.size());
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            if (supportedVerbs.contains(line)) {
                selectedVerbs.add(line);
            } else if (supportedPersons.contains(line)) {
                selectedPersons.add(line);
            }
        }
        return new ConjugConfig(selectedVerbs, selectedPersons);
    }

}
