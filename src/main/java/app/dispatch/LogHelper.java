package app.dispatch;

import android.util.Log;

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

    public LogHelper(final Object holder, final int level, final Object payload) {
        this.holder = holder;
        this.payload = payload;
        this.level = level;
    }

}
