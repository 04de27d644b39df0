/*
 * Holds the fixed, ordered list of language choices, with Auto first.
 */
package app.action;

import java.util.List;

public abstract class Languages {
    public static final List<String> LANGUAGES = kotlin.collections.CollectionsKt.listOf(new String[]{"Auto", "English", "Hindi", "Gujarati"});
}
