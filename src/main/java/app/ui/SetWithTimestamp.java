/*
 * Pairs a set of ids with a long timestamp; both are fixed at construction.
 */
package app.ui;

import java.util.Set;

public final class SetWithTimestamp {
    public final Set ids;
    public final long timestamp;

    public SetWithTimestamp(Set ids, long timestamp) {
        this.ids = ids;
        this.timestamp = timestamp;
    }
}
