/*
 * Holds the chosen font family and the set of practised codepoints, and converts them to and from
 * UTF-8 bytes. The byte form is the font name, a newline, then every selected character joined
 * with no separator. Reading the bytes back checks both parts against what the platform and the
 * practice support, and falls back when a part is missing or unknown.
 */
package fr.mibevan.patrice.savolo.chars;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.text.Font;

class CharsConfig {
    private static final String DEFAULT_FONT_NAME = "SansSerif";

    private final String selectedFontName;
    private final Set<Integer> selectedCodepoints;

    CharsConfig(String selectedFontName, Set<Integer> selectedCodepoints) {
        this.selectedFontName = selectedFontName;
        this.selectedCodepoints = selectedCodepoints;
    }

    String getSelectedFontName() {
        return this.selectedFontName;
    }

    /**
     * Tells whether the codepoint argument should be let through when choosing values.
     * An empty selection lets every codepoint through.
     */
    boolean selectedCodepoint(Integer codepoint) {
        return selectedCodepoints.isEmpty() || selectedCodepoints.contains(codepoint);
    }

    byte[] serialize() {
        // Each Integer is turned into its character by Character.toString(int). For example, font
        // "Serif" with {65, 66} gives "Serif\nAB", though the letters follow the set's iteration
        // order.
        return (selectedFontName + "\n"
            + selectedCodepoints.stream().map(Character::toString).collect(Collectors.joining()))
            .getBytes(StandardCharsets.UTF_8);
    }

    static CharsConfig deserialize(byte[] bytes, CharsPractice practice) {
        List<String> supportedFontNames = Font.getFamilies();
        // The limit of 2 keeps everything after the first newline as one codepoint string. Empty
        // bytes give [""], so the font falls back to the default and every practice codepoint is
        // kept.
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", 2);
        String selectedFontName = lines.length >= 1 && supportedFontNames.contains(lines[0])
            ? lines[0] : DEFAULT_FONT_NAME;
        // Saved characters the practice does not contain are dropped. If none are left, the empty
        // set lets every codepoint through in selectedCodepoint.
        Set<Integer> selectedCodepoints = lines.length >= 2
            ? intersection(lines[1], practice.getCodepoints())
            : practice.getCodepoints();
        return new CharsConfig(selectedFontName, selectedCodepoints);
    }

    private static Set<Integer> intersection(String selected, Set<Integer> supportedSet) {
        return selected.codePoints().boxed().filter(supportedSet::contains).collect(Collectors.toSet());
    }
}
