/*
 * Holds shared, case-insensitive Kotlin Regex constants that sort names into messaging, email,
 * dialer, browser and social groups by substring match.
 */
package app.address;

import kotlin.text.Regex;

public abstract class AppPatterns {
    public static final Regex messagingPattern=
            new Regex("(?i)whatsapp|telegram|signal|messenger|mms|messages|sms|org\\.thoughtcrime");
    /**
     * Only the .gm alternative is anchored to the end of the input; every other alternative
     * matches anywhere.
     */
    public static final Regex emailPattern=
            new Regex("(?i)\\.gm$|gmail|outlook|mail|k9");
    public static final Regex dialerPattern=
            new Regex("(?i)dialer|contacts|telecom|phone");

    public static final Regex browserPattern = new Regex("(?i)chrome|browser|firefox|opera|edge");

    public static final Regex socialPattern = new Regex("(?i)instagram|facebook|linkedin|twitter|threads");
}
