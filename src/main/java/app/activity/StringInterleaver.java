/*
 * Merges two strings by alternating their characters, starting with first; "ace" and "bd" give
 * "abcde".
 */
package app.activity;

public abstract class StringInterleaver {
    public static String interleave(String first, String second) {
        int length = first.length() - second.length();
        // first must be as long as second or exactly one character longer; any other difference
        // throws.
        if (length < 0 || length > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(first.length() + second.length());
        for (int i = 0; i < first.length(); i++) {
            sb.append(first.charAt(i));
            if (second.length() > i) {
                sb.append(second.charAt(i));
            }
        }
        return sb.toString();
    }
}
