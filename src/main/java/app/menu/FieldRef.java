/*
 * Refers to a named field on an owning ChatEntry; both are stored as given.
 */
package app.menu;

public final class FieldRef {
    public final String fieldName;
    public final Object owner;

    public FieldRef(Object chatEntry, String str) {
        this.owner = chatEntry;
        this.fieldName = str;
    }
}
