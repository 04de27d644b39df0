/*
 * Holds four lists, models, modules, groups and extras, stored exactly as passed in.
 */
package app.capture.model;

import java.util.List;

public final class ModelLists {
    public final List extras;
    public final List groups;
    public final List models;
    public final List modules;

    public ModelLists(List list, List list2, List list3, List list4) {
        this.models = list;
        this.modules = list2;
        this.groups = list3;
        this.extras = list4;
    }
}
