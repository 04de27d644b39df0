/*
 * Immutable triple of a name, a Regex and an entry list, stored as given.
 */
package app.menu;

import kotlin.text.Regex;

import java.util.List;

public final class NamedSource {
    public final List entries;
    public final Regex source;
    public final String name;

    public NamedSource(String str, Regex regex, List list) {
        this.name = str;
        this.source = regex;
        this.entries = list;
    }
}
