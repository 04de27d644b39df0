package json.encode;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import encoders.TypedEncoder;
import encoders.ValueEncoderContext;

/**
 * Writes a Date as one JSON string in UTC, ISO 8601 with milliseconds, e.g.
 * "2024-05-01T09:30:00.000Z".
 */
public final class DateEncoder implements TypedEncoder {
    private static final DateFormat FORMAT;

    static {
        FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Object obj, ValueEncoderContext context) throws IOException {
        // SimpleDateFormat is not thread-safe, so writers share it one at a time.
        String text;
        synchronized (FORMAT) {
            text = FORMAT.format((Date) obj);
        }
        context.value(text);
    }
}
