/*
 * Holds a list of items plus a hasMore flag and an integer count, stored as passed in.
 */
package app.capture.model;

import java.util.ArrayList;

public final class ModuleInfoList {
    public final int count;
    public final boolean hasMore;
    public final ArrayList items;

    public ModuleInfoList(ArrayList arrayList, boolean z, int i) {
        this.items = arrayList;
        this.hasMore = z;
        this.count = i;
    }
}
