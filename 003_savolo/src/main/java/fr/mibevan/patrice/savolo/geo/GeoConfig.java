/*
 * Holds the chosen rule index and the selected part names, and stores them as UTF-8 text. An empty
 * name set means all parts are selected.
 */
package fr.mibevan.patrice.savolo.geo;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class GeoConfig
{
    private final int selectedRuleIndex;
    private final Set<String> selectedPartNames;

    GeoConfig(int selectedRuleIndex, Set<String> selectedPartNames)
    {
        this.selectedRuleIndex = selectedRuleIndex;
        this.selectedPartNames = selectedPartNames;
    }

    Set<String> getPartNames()
    {
        return selectedPartNames;
    }

    int getRuleIndex()
    {
        return selectedRuleIndex;
    }

    boolean selectedPart(String partName)
    {
        return selectedPartNames.isEmpty() || selectedPartNames.contains(partName);
    }

    byte[] serialize()
    {
        // The rule index is written as a first line of X characters whose length is the index, and
        // each part name follows on its own line. For example, index 2 with parts A and B gives
        // "XX\nA\nB", and index 0 gives an empty first line.
        List<String> encodedRuleIndex = List.of("X".repeat(selectedRuleIndex));
        return Stream.concat(encodedRuleIndex.stream(), selectedPartNames.stream())
            .collect(Collectors.joining("\n"))
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Invalid data is dropped instead of raising an error: a rule index outside the practice's
     * rules falls back to 0, and names that are not parts of the practice are skipped.
     */
    static GeoConfig deserialize(byte[] configData, GeoPractice practice)
    {
        Set<String> supportedPartNames = practice.getParts().stream().map(GeoResources.Part::toString).collect(Collectors.toSet());
        int supportedRulesCount = practice.getRules().size();
        Set<String> selectedPartNames = HashSet.newHashSet(supportedPartNames.size());
        int selectedRuleIndex = 0;
        String[] lines = new String(configData, StandardCharsets.UTF_8).split("\n");
        // For example, with 3 rules a first line "XXXX" has length 4, which is not below 3, so the
        // index stays 0.
        if (lines.length>=1 && lines[0].length()<supportedRulesCount) {
            selectedRuleIndex = lines[0].length();
        }
        for (int i = 1;  i < lines.length;  i++) {
            String line = lines[i];
            if (supportedPartNames.contains(line)) {
                selectedPartNames.add(line);
            }
        }
        return new GeoConfig(selectedRuleIndex, selectedPartNames);
    }

}
