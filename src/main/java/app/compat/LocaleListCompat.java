/*
 * Wraps an Android LocaleList in a LocaleListWrapper and exposes indexed access, size, equality,
 * hashing and text, all delegating to that list. forLanguageTags splits a comma-separated tag
 * string and parses each piece with LocaleUtils.parseTag, while null or empty input returns the
 * shared EMPTY instance.
 */
package app.compat;

import android.os.LocaleList;

import app.compat.e_2;

import java.util.Locale;

public final class LocaleListCompat {
    public final LocaleListWrapper impl;
    /**
     * Shared result for null or empty input to forLanguageTags, so such calls allocate nothing.
     */
    public static final LocaleListCompat EMPTY = new LocaleListCompat(new LocaleListWrapper(e_2.a()));

    public LocaleListCompat(LocaleListWrapper impl) {
        this.impl = impl;
    }

    public final Locale get(int index) {
        return this.impl.list.get(index);
    }

    public final int size() {
        return this.impl.list.size();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof LocaleListCompat) {
            LocaleListWrapper oi = ((LocaleListCompat) other).impl;
            // The instanceof check makes null or foreign types return false before the wrapper's
            // unchecked cast is reached.
            return this.impl.equals(oi);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.impl.list.hashCode();
    }

    @Override
    public String toString() {
        return this.impl.list.toString();
    }

    public static LocaleListCompat forLanguageTags(String languageTags) {
        if (!(languageTags == null || languageTags.length() == 0)) {
            // Limit -1 keeps trailing empty pieces, so "en,fr," gives three parts and three Locale
            // slots; pieces are not trimmed.
            String[] parts = languageTags.split(",", -1);
            int length = parts.length;
            Locale[] locales = new Locale[length];
            for (int i = 0; i < length; i++) {
                locales[i] = LocaleUtils.parseTag(parts[i]);
            }
            LocaleList list = e_2.a(locales);
            return new LocaleListCompat(new LocaleListWrapper(list));
        } else {
            return EMPTY;
        }
    }


}
