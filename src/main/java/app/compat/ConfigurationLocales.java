/*
 * Static helpers that read a Configuration's locale list and replace it with the LocaleList held
 * inside a LocaleListCompat.
 */
package app.compat;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class ConfigurationLocales {
    public static LocaleList getLocales(Configuration configuration) {
        return configuration.getLocales();
    }

    public static void setLocales(Configuration configuration, LocaleListCompat compat) {
        configuration.setLocales(compat.impl.list);
    }
}
