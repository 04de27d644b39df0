package app.compat;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Platform LocaleList builders.
 */
public final class e_2 {
    private e_2() {
    }

    public static LocaleList a() {
        return LocaleList.getEmptyLocaleList();
    }

    public static LocaleList a(Locale... locales) {
        return new LocaleList(locales);
    }
}
