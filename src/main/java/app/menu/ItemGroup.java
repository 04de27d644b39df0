/*
 * Holds a list, a key and an enabled flag. Only the first list, the fourth argument and the flag
 * are stored.
 */
package app.menu;

import java.util.List;

public final class ItemGroup {
    public final List items;
    public final Object key;
    public final boolean enabled;

    public ItemGroup(List items, String str, List list, List list2, boolean z, List list3) {
        this.key = items;
        this.items = list2;
        this.enabled = z;
    }
}
