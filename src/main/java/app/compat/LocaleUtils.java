/*
 * Parses language tags and decides whether two locales match: equal locales match, and different
 * languages do not. The two pseudo-locales match only themselves. Otherwise the maximized scripts
 * must agree, or countries are compared when the first locale yields no script.
 */
package app.compat;

import androidx.core.text.ICUCompat;

import java.util.Locale;

public abstract class LocaleUtils {
    /**
     * en-XA and ar-XB; matchesLocale refuses any non-equal match involving either.
     */
    public static final Locale[] pseudoLocales = new Locale[]{new Locale("en", "XA"), new Locale("ar", "XB")};

    public static Locale parseTag(String tag) {
        return Locale.forLanguageTag(tag);
    }

    public static boolean matchesLocale(Locale locale, Locale other) {
        if (locale.equals(other)) {
            return true;
        } else if (!locale.getLanguage().equals(other.getLanguage())) {
            return false;
        } else {
            // Pseudo-locales only match themselves.
            for (Locale pseudo : pseudoLocales) {
                if (pseudo.equals(locale)) {
                    return false;
                }
            }
            for (Locale pseudo : pseudoLocales) {
                if (pseudo.equals(other)) {
                    return false;
                }
            }
            String script = ICUCompat.maximizeAndGetScript(locale);
            if (script.isEmpty()) {
                String country = locale.getCountry();
                // With no script to compare, a locale without a country matches any country of the
                // same language; otherwise both countries must be equal.
                return country.isEmpty() || country.equals(other.getCountry());
            }
            return script.equals(ICUCompat.maximizeAndGetScript(other));
        }
    }
}
