/*
 * Holds a LocaleList and delegates equals, hashCode and toString to it.
 */
package app.compat;

import android.os.LocaleList;

public final class LocaleListWrapper {
    public final LocaleList list;

    public LocaleListWrapper(LocaleList list) {
        this.list = list;
    }

    @Override
    public boolean equals(Object other) {
        // Assumes other is a LocaleListWrapper: another type raises ClassCastException and null
        // raises NullPointerException.
        LocaleList oi = ((LocaleListWrapper) other).list;
        return this.list.equals(oi);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }
}
