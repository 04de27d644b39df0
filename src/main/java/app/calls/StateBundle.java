/*
 * Holds a SourceKind and two lists in final fields. The lists are stored as given, not copied.
 */
package app.calls;

import java.util.List;

public final class StateBundle {
    public final SourceKind source;
    public final List items;
    public final List stageMap;

    public StateBundle(SourceKind source, List items, List stageMap) {
        this.source = source;
        this.items = items;
        this.stageMap = stageMap;
    }
}
