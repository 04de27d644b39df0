package app.dispatch;

import android.util.Log;

import app.calls.Rating;

import java.util.List;
import java.util.Locale;

/**
 * Each constructor stores different types in holder and payload, and each method casts them back.
 * A method only works on an instance built by the matching constructor; otherwise the cast throws
 * ClassCastException.
 */
public final class LogHelper {
    public Object holder;
    public int level;
    public Object payload;
    /** The speed check's times in ms of the calls that succeeded. */
    public List<Long> timings;
    /** The speed check's first call time, which includes opening the connection; null when it failed. */
    public Long firstCallMs;

    /**
     * Formats only when arguments are given, so a message with a literal '%' and no arguments
     * passes through unchanged. Locale.US keeps numbers the same on every device locale. The
     * prefix comes from payload, e.g. "[x,y] ".
     */
    public final String formatMessage(String str, Object... objArr) {
        if (objArr.length > 0) {
            str = String.format(Locale.US, str, objArr);
        }
        return ((String) payload).concat(str);
    }

    /**
     * payload is a list of Long samples; returns null when it is empty. An even count averages the
     * two middle values with integer division, e.g. 100 and 301 give 200.
     */
    public final Long median() {
        List list = (List) payload;
        if (list.isEmpty()) {
            return null;
        }
        List sorted = kotlin.collections.CollectionsKt.sorted((Iterable) list);
        if (sorted.size() % 2 == 1) {
            return (Long) sorted.get(sorted.size() / 2);
        }
        long longValue = ((Number) sorted.get((sorted.size() / 2) - 1)).longValue();
        return (Long) Long.valueOf((((Number) sorted.get(sorted.size() / 2)).longValue() + longValue) / 2);
    }

    /**
     * Thresholds on the median: below 300 FAST, below 800 GOOD, below 2000 SLOW, else VERY_SLOW,
     * e.g. 750 gives GOOD. An empty list gives NO_ANSWER.
     */
    public final Rating rate() {
        Long median = median();
        int size = ((List) payload).size();
        if (median == null || size == 0) {
            return Rating.NO_ANSWER;
        }
        long longValue = median.longValue();
        return longValue < 300 ? Rating.FAST : longValue < 800 ? Rating.GOOD : longValue < 2000 ? Rating.SLOW : Rating.VERY_SLOW;
    }

    /**
     * holder must be the tag string, so this needs the tag/prefixes constructor.
     */
    public final void warn(String str, Object... objArr) {
        Log.w((String) holder, formatMessage(str, objArr));
    }

    /**
     * Builds the prefix from the prefixes, e.g. ("Net", "x", "y") gives "[x,y] "; with no prefixes
     * it is "". Throws for tags over 23 characters before Log.isLoggable is ever called.
     */
    public LogHelper(final String tag, final String... prefixes) {
        final int length = prefixes.length;
        String prefix = "";
        if (length != 0) {
            final StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (int j = 0; j < length; ++j) {
                final String part = prefixes[j];
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(part);
            }
            builder.append("] ");
            prefix = builder.toString();
        }
        this.payload = prefix;
        this.holder = tag;
        final int tagLength = tag.length();
        Object[] args = new Object[] { tag, 23 };
        if (tagLength > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", args));
        }
        // lowest loggable priority from VERBOSE (2) to ASSERT (7); 8 when none is loggable
        int logLevel = 2;
        while (logLevel <= 7 && !Log.isLoggable((String) this.holder, logLevel)) {
            ++logLevel;
        }
        this.level = logLevel;
    }

    /**
     * All fields stay at defaults: holder and payload null, level 0.
     */
    public LogHelper(final int n) {
    }

    /**
     * A phone lookup cache for the user {@code userId}: holder is its key, payload its loader.
     */
    public LogHelper(final int userId, final String key, final Object loader) {
        this.holder = key;
        this.level = userId;
        this.payload = loader;
    }

    public LogHelper(final Object holder, final int level, final Object payload) {
        this.holder = holder;
        this.payload = payload;
        this.level = level;
    }

}
