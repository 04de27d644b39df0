/*
 * Immutable holder of a label, one value and a list of items; note the constructor takes value
 * before items.
 */
package app.attachment;

import java.util.List;

public final class ExtractedItems {
    public final String label;
    public final List items;
    public final String value;

    public ExtractedItems(String label, String value, List items) {
        this.label = label;
        this.items = items;
        this.value = value;
    }
}
