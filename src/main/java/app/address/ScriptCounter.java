/*
 * Counts the characters of a TextLine's text that fall in fixed Unicode ranges, one method per
 * range; EMPTY is a shared empty Regex.
 */
package app.address;

import kotlin.text.Regex;

public abstract class ScriptCounter {

    public static final Regex EMPTY = new Regex("");
    // Common languages of India
    public static int countDevanagari(TextLine line) {
        int count = 0;
        final String s = line.text;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The range runs from U+0900 inclusive to U+0980 exclusive, which is 128 code points.
            // For example, four such characters and two spaces give 4.
            if (c >= '\u0900' && c < '\u0980') count++;
        }
        return count;
    }
    // Counts characters in the U+0A80..U+0AFF block
    public static int countGurmukhi(TextLine line) {
        int count = 0;
        final String s = line.text;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0A80' && c < '\u0B00') count++;
        }
        return count;
    }
}
