package app.capture.model;

import common.ListUtils;

import kotlin.Pair;

import java.util.List;

public abstract class EndTimeOptions {
    /**
     * Keys are durations in minutes as strings. The empty key marks the custom end time option.
     */
    public static final List END_TIME_OPTIONS = ListUtils.listOf((Object[]) new Pair[]{new Pair("30", "30 minutes"), new Pair("60", "1 hour"), new Pair("120", "2 hours"), new Pair("", "Custom end time")});

    public static List getOptions() {
        return END_TIME_OPTIONS;
    }
}
