/*
 * Holds a label, a value and a list of entries. The references are final and set only by the
 * constructor.
 */
package app.ui;

import java.util.List;

public final class RecordHolder {
    public final String label;
    public final String value;
    public final List entries;

    public RecordHolder(String label, String value, List entries) {
        this.label = label;
        this.value = value;
        this.entries = entries;
    }
}
