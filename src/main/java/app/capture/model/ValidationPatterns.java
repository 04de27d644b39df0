/*
 * Shared lowercase-only name patterns and a list of reserved prefix strings.
 */
package app.capture.model;

import kotlin.text.Regex;

import java.util.List;

public abstract class ValidationPatterns {
   /**
    * Needs two or more dot-separated segments: res.partner matches, while res alone does not.
    */
   public static final Regex dottedNamePattern = new Regex("^[a-z0-9_]+(\\.[a-z0-9_]+)+$");
   /**
    * Keys are 2 to 32 lowercase letters, digits, underscores or hyphens.
    */
   public static final Regex keyPattern = new Regex("^[a-z0-9_-]{2,32}$");
   public static final Regex identifierPattern = new Regex("^[a-z_][a-z0-9_]*$");
   public static final List<String> reservedPrefixes = kotlin.collections.CollectionsKt.listOf(new String[]{"ir.", "base.", "bus.", "auth.", "res.users", "res.groups", "res.config", "res.company", "mail.message", "mail.activity"});
}
