/*
 * Builds named groups of titles from a Properties object. A header line of the form "name|count"
 * gives a section's name and how many titles it has. parseSections scans the "title<i>" keys from
 * a start index, collects the first count that exist, appends the Section to the caller's list and
 * returns an index to continue from. hasSectionFormat tells whether a line can serve as a header.
 */
package com.belvaren.data.contact;

import com.obvavik.utils.Logger;
import com.belvaren.data.util.SubmissionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Section {
    private List<String> titles;
    private String name;

    public Section(String name, List<String> titles) {
        this.titles = titles;
        this.name = name;
    }

    public List<String> getTitles() {
        return titles;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: header "Details|2", startIndex 3, with title4 and title6 present. i=4 and i=6
     * match, and at i=7 the count is reached, so the section is added and 7 is returned. If fewer
     * than count titles exist up to index 100, no section is added and the index of the last title
     * found (or startIndex) is returned.
     */
    public static int parseSections(String line, int startIndex, Properties props, List<Section> sections) {
        int sectionStart = startIndex;
        int count = extractCount(line);
        int matched = 0;
        List<String> sectionTitles = new ArrayList<>();

        // The second clause lets the loop enter once more after index 100 when the last needed
        // title was title100, so that section is still added at i=101.
        for (int i = startIndex; i <= 100 || (matched > 0 && matched >= count); i++) {
            // A count of 0, including an unparseable one, adds an empty section at once and
            // returns startIndex + 1.
            if (matched >= count) {
                Section section = new Section(extractName(line), sectionTitles);
                sections.add(section);
                sectionStart++;
                break;
            }

            String title = props.getProperty("title" + i);

            if (title != null) {
                matched++;
                sectionStart = i;
                sectionTitles.add(title);
            }
        }

        return sectionStart;
    }

    /**
     * The name is not trimmed, so spaces around it are kept.
     */
    private static String extractName(String line) {
        String[] parts = line.split("\\|");

        return parts[0];
    }

    /**
     * Needs a "|" in the line, otherwise parts[1] does not exist; hasSectionFormat checks for
     * that. Spaces are removed before parsing, so "Info| 3 " gives 3.
     */
    private static int extractCount(String match) {
        String[] parts = match.split("\\|");
        String sectionCount = parts[1];
        int count = 0;

        try {
            count = Integer.parseInt(sectionCount.replace(" ", ""));
        } catch (NumberFormatException e) {
            Logger.errorWithStackTrace(SubmissionStore.LOG_TAG, "Cannot parse to integer", e);
        }

        return count;
    }

    public static boolean hasSectionFormat(String line) {
        // "a|" gives false because split drops the trailing empty part and leaves one element.
        return line.contains("|") && line.split("\\|").length > 1;
    }
}
