/*
 * Holds a pattern that matches text made only of 4 to 8 digits, allowing whitespace around them.
 */
package app.attachment;

import kotlin.text.Regex;

public abstract class CodePatterns {
    public static final Regex otpPattern = new Regex("^\\s*\\d{4,8}\\s*$");
}
