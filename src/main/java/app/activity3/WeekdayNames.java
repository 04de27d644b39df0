/*
 * Maps two-letter weekday codes, MO through SU, to short English names, e.g. "WE" to "Wed". The
 * map is typed as Object, so callers must cast it.
 */
package app.activity3;

import common.MapUtils;
import kotlin.Pair;

public abstract class WeekdayNames
{
    public static final Object weekdays;
    
    static {
        weekdays = MapUtils.mapOf(new Pair("MO", "Mon"), new Pair("TU", "Tue"), new Pair("WE", "Wed"), new Pair("TH", "Thu"), new Pair("FR", "Fri"), new Pair("SA", "Sat"), new Pair("SU", "Sun"));
    }
}
