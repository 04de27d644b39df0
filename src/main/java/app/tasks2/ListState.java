/*
 * Config case that carries a list of items, stored as given.
 */
package app.tasks2;

import java.util.ArrayList;

public final class ListState extends Config {
    public final ArrayList items;

    public ListState(ArrayList items) {
        this.items = items;
    }
}
