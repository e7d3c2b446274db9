/*
 * Loads a UTF-8 text resource that describes quiz rules and map areas, and turns template strings
 * into the text shown to the user. loadResources builds an instance and reads the resource at
 * once. The resource holds a line of three separator characters, then three header lines giving
 * each rule's name, question format and response format, then one line per area with its names and
 * two lists of integer points. Each area becomes a Part that holds a Physic of points and one
 * Naming per rule, in rule order, so $N n and $G n in a format pick the entry for rule n. Read
 * errors are logged rather than thrown, which leaves whatever was read up to that point.
 */
package fr.mibevan.patrice.savolo.geo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

/**
 * This class groups data readers for the Geo module.<br>
 * Note: <code>$F</code> and <code>$P</code> are used to mark respectively the french feminine and plural forms.
 *
 * @implNote The loaded resources are the rules plus some "parts".
 * Each part is a physical area with a list of naming for each rule.
 */
class GeoResources {
    private static final Logger LOGGER = LogManager.getLogger(GeoResources.class);

    final String resourceName;
    /**
     * Filled by readHeaders in header column order, so a rule's index is also the index of its
     * naming inside each Part.
     */
    final List<GeoRule> rules = new ArrayList<>();
    /**
     * Holds one entry per valid area line; a line with an error is logged and left out.
     */
    final List<Part> parts = new ArrayList<>();

    /**
     * For a given area, contains its various names for different rules.
     */
    static class Part {
        final Physic physic;
        final List<Naming> namings = new ArrayList<>();

        Part(Physic physic) {
            this.physic = physic;
        }

        @Override
        public String toString() {
            // Parts built by decodeLine hold exactly one naming per rule and at least one in all,
            // so the first naming, which is the one for the first rule, names the area.
            return namings.getFirst().name;
        }

        /**
         * Returns the text after substitutions.
         */
        String formatText(String format) {
            // Passes the whole naming list, so $N2 in the format picks this area's name for the
            // third rule.
            return GeoRule.formatText(format, namings);
        }
    }

    record Physic(List<GeoShapeBuilder.Vect> includedPoints, List<GeoShapeBuilder.Vect> excludedPoints) {
    }

    /**
     * A naming decoded with its feminine or plural flag.
     */
    static class Naming {
        final String name;
        /**
         * Bit mask where 1 marks $F and 2 marks $P: 0 is masculine, 1 feminine, 2 plural and 3
         * plural feminine, and this value selects the alternative in $G.
         */
        final int genre;

        Naming(String genreAndName) {
            genre = getGenre(genreAndName);
            name = getName(genreAndName);
        }

        private static int getGenre(String genreAndName) {
            int mask = 0;
            if (genreAndName.contains("$F")) {
                mask |= 1;
            }
            if (genreAndName.contains("$P")) {
                mask |= 2;
            }
            return mask;
        }

        private static String getName(String genreAndName) {
            // Removes every occurrence of both markers wherever they stand, e.g. "Antilles$F$P"
            // gives the name "Antilles" with genre 3.
            return genreAndName.replace("$F", "").replace("$P", "");
        }
    }

    /**
     * A geo-rule has a name (also used as identifier) and two formats, for the question and the response.
     * The format is a template with placeholders for the name, feminine and plural forms.
     */
    record GeoRule(String ruleName, String questionFormat, String responseFormat) {

        @Override
        public String toString() {
            return ruleName;
        }

        /**
         * Substitutes the placeholders in the provided text by the given namings, then capitalizes the first
         * character.<br>
         * <code>$$</code> gives a <code>$</code>, <code>$N<i>n</i></code> gives the name of the naming <i>n</i>
         * (0 is the 1st naming), and <code>$G<i>n</i><i>d</i>...</code> selects, among four alternatives
         * separated by the delimiter <i>d</i>, the one matching the genre of the naming <i>n</i>
         * (masculine/feminine/plural/plural-feminine).
         */
        static String formatText(String format, List<Naming> namings) {
            var result = new StringBuilder(80);

            for (int i = 0; i < format.length(); i++) {
                var c = format.charAt(i);
                // A '$' that is the last character has no code after it and is copied as is.
                if (c == '$' && i + 1 < format.length()) {
                    c = format.charAt(++i);
                    if (c == '$') {
                        result.append('$');
                    } else if (c == 'N' && i + 1 < format.length()) {
                        c = format.charAt(++i);
                        result.append(namings.get(c - '0').name);
                    } else if (c == 'G' && i + 2 < format.length()) {
                        c = format.charAt(++i);
                        int genre = namings.get(c - '0').genre;
                        ++i;
                        i = decodeG(format, genre, i, result);
                    } else {
                        // Unknown codes such as $X are kept together with their dollar sign.
                        result.append('$').append(c);
                    }
                } else {
                    result.append(c);
                }
            }

            // Only the first output character is capitalized, e.g. "le $N0" gives "Le ...".
            result.setCharAt(0, Character.toUpperCase(result.charAt(0)));
            return result.toString();
        }

        /**
         * Worked example: for the format suffix "/le/la/les/les/" with genre 1, r starts on the
         * first '/', g counts the delimiters that follow, and characters are appended only while g
         * equals the genre, which gives "la". The loop stops after the fifth '/' and returns its
         * index, so five delimiters are expected; with fewer, reading stops at the end of the
         * format.
         */
        private static int decodeG(String format, int genre, int i, StringBuilder result) {
            int r = i;
            char delim = format.charAt(r);
            for (int g = 0; g < 4 && r + 1 < format.length(); ++r) {
                char c = format.charAt(r + 1);
                if (c == delim) {
                    g++;
                } else if (g == genre) {
                    result.append(c);
                }
            }
            return r;
        }
    }

    /**
     * New instance of resources and then read them.
     *
     * @param resourceName The resource file name
     * @return A resources instance
     */
    static GeoResources loadResources(String resourceName) {
        // The constructor is private, so instances are made only here and are loaded before being
        // returned; load errors are logged, so callers may get empty or partial lists.
        var geoResources = new GeoResources(resourceName);
        geoResources.loadFromFile();
        return geoResources;
    }

    private GeoResources(String resourceName) {
        this.resourceName = resourceName;
    }

    private void loadFromFile() {
        // The reader is taken outside the try so that its line number can still be read in the
        // catch block.
        var lnr = getResourceReader();
        try (var reader = lnr) {
            // Order matters: the separators come first, then the three header lines, then area
            // lines until decodeLine reports the end of the stream.
            Separators separators = Separators.readFrom(lnr);
            readHeaders(lnr, separators);
            while (decodeLine(lnr, separators)) {
                // nothing
            }
        } catch (IOException | NullPointerException exc) {
            // Header errors stop the loading here. With a missing resource, the one-line fake
            // reader gives an empty first line, which fails the three-separator check, so rules
            // and parts stay empty.
            LOGGER.error("Read error after line #{} in resource {}", lnr.getLineNumber(), resourceName, exc);
        }
    }

    private LineNumberReader getResourceReader() {
        Reader r;
        // A name without a leading '/' is resolved against this class's package.
        InputStream is = GeoResources.class.getResourceAsStream(resourceName);
        if (is != null) {
            r = new InputStreamReader(is, StandardCharsets.UTF_8);
        } else {
            LOGGER.error("Missing resource file {}", resourceName);
            // a fake reader lets the loading fail gracefully
            r = new StringReader("\n");
        }
        return new LineNumberReader(r);
    }

    private record Separators(String sep1, String sep2, String sep3) {
        static Separators readFrom(BufferedReader br) throws IOException {
            String line = br.readLine();
            if (line == null) {
                throw new IOException("missing separator line");
            }
            // The first line must be exactly three characters: sep1 splits fields, sep2 splits
            // names and points, and sep3 splits x from y.
            if (line.length() != 3) {
                throw new IOException("expecting 3 separators");
            }
            String sep1 = line.substring(0, 1);
            String sep2 = line.substring(1, 2);
            String sep3 = line.substring(2, 3);
            return new Separators(sep1, sep2, sep3);
        }
    }

    private void readHeaders(LineNumberReader br, Separators separators) throws IOException {
        String line;

        line = br.readLine();
        if (line == null) {
            throw new IOException("missing rule names");
        }
        // String.split reads each separator as a regular expression.
        @NonNull String[] ruleNames = line.split(separators.sep1);

        line = br.readLine();
        if (line == null) {
            throw new IOException("missing question format");
        }
        @NonNull String[] questionFormats = line.split(separators.sep1);
        if (questionFormats.length != ruleNames.length) {
            throw new IOException("expecting a question format for each rule");
        }

        line = br.readLine();
        if (line == null) {
            throw new IOException("missing response format");
        }
        @NonNull String[] responseFormats = line.split(separators.sep1);
        if (responseFormats.length != ruleNames.length) {
            throw new IOException("expecting a response format for each rule");
        }

        // Rules are added only once all three header lines have the same count, so the list never
        // holds a partial header.
        for (int r = 0; r < ruleNames.length; r++) {
            rules.add(new GeoRule(ruleNames[r], questionFormats[r], responseFormats[r]));
        }
    }

    private boolean decodeLine(LineNumberReader lnr, Separators separators) throws IOException {
        String line = lnr.readLine();
        if (line == null) {
            return false;
        }
        if (line.isEmpty()) {
            return true;
        }

        // Taken after readLine, so it is the number of this line, kept for the log message.
        int lineNumber = lnr.getLineNumber();
        try {
            // The limit of 4 keeps trailing empty fields: with ";/," as separators,
            // "Nord/Nord$F;10,20;" gives three pieces with an empty excluded list, while a fourth
            // ';' gives four pieces and is rejected.
            var splits1 = line.split(separators.sep1, 4);
            if (splits1.length != 3) {
                throw new IOException("expecting exactly two '" + separators.sep1 + "' character");
            }
            var names = splits1[0].split(separators.sep2);
            // Each name goes with the rule at the same index.
            if (names.length != rules.size()) {
                throw new IOException("expecting one name for each rule");
            }
            List<GeoShapeBuilder.Vect> includedPoints = decodePoints(splits1[1], separators.sep2, separators.sep3);
            if (includedPoints.isEmpty()) {
                throw new IOException("expecting at least one x-y coordinates for the included points");
            }
            List<GeoShapeBuilder.Vect> excludedPoints = decodePoints(splits1[2], separators.sep2, separators.sep3);
            var part = new Part(new Physic(includedPoints, excludedPoints));
            for (var name : names) {
                part.namings.add(new Naming(name));
            }
            parts.add(part);
        } catch (Exception exc) {
            LOGGER.error("At line #{} in resource {}", lineNumber, resourceName, exc);
        }
        return true;
    }

    private static List<GeoShapeBuilder.Vect> decodePoints(String pointsString, String pointsSeparator,
            String coordSeparator) throws IOException {
        // An empty field means no points; excluded points may be empty, and the caller checks that
        // included ones are not.
        if (pointsString.isEmpty()) {
            return Collections.emptyList();
        }
        // With '/' and ',' as separators, "10,20/30,40" gives (10,20) and (30,40).
        var coordStrings = pointsString.split(pointsSeparator);
        var result = new ArrayList<GeoShapeBuilder.Vect>(coordStrings.length);
        for (int p = 0; p < coordStrings.length; p++) {
            var intStrings = coordStrings[p].split(coordSeparator);
            if (intStrings.length != 2) {
                throw new IOException("expecting a list of x-y coordinates");
            }
            try {
                int x = Integer.parseInt(intStrings[0]);
                int y = Integer.parseInt(intStrings[1]);
                result.add(new GeoShapeBuilder.Vect(x, y));
            } catch (NumberFormatException exc) {
                // The index p counts from 0 within this field.
                throw new IOException("expecting two integers for coordinates #" + p);
            }
        }
        return result;
    }
}
