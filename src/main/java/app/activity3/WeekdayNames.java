package app.activity3;

import common.MapUtils;
import error.Pair2;

public abstract class WeekdayNames
{
    public static final Object weekdays;
    
    static {
        // Keys are two-letter weekday codes; values are three-letter English abbreviations.
        weekdays = MapUtils.mapOf(new Pair2("MO", "Mon"), new Pair2("TU", "Tue"), new Pair2("WE", "Wed"), new Pair2("TH", "Thu"), new Pair2("FR", "Fri"), new Pair2("SA", "Sat"), new Pair2("SU", "Sun"));
    }
}
