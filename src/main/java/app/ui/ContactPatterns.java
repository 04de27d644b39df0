/*
 * Holds one case-insensitive regex that matches any of eight whole words, such as name, company or
 * street.
 */
package app.ui;

import kotlin.text.Regex;

public abstract class ContactPatterns {
    public static final Regex contactPattern;

    static {
        contactPattern = new Regex("(?i)\\b(name|contact|partner|company|customer|candidate|city|street)\\b");
    }
}
