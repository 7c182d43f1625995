package com.velmeto.app.util;

public class StringUtils {

    /**
     * Counts the non-overlapping occurrences of part in text; a null or empty text or part gives 0.
     */
    public static int countMatches(String text, String part) {
        if (text == null || part == null || part.isEmpty()) {
            return 0;
        }
        int count = 0;
        int index = text.indexOf(part);
        while (index != -1) {
            count++;
            index = text.indexOf(part, index + part.length());
        }
        return count;
    }
}
