/*
 * Encodes a log request for the Firebase encoders as one field, logRequest, holding the request's
 * events list; encoding each event is left to the context.
 */
package app.telemetry;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;
import java.util.ArrayList;

public final class LogRequestEncoder implements ObjectEncoder {
    public static final LogRequestEncoder INSTANCE;
    public static final FieldDescriptor LOG_REQUEST_KEY;

    static {
        INSTANCE = new LogRequestEncoder();
        LOG_REQUEST_KEY = FieldDescriptor.of("logRequest");
    }

    @Override
    public final void encode(Object obj, Object context) throws IOException {
        // The input must be a LogRequest, or the cast throws ClassCastException.
        ArrayList events = ((LogRequest) ((LogRequestBase) obj)).events;
        ((ObjectEncoderContext) context).add(LOG_REQUEST_KEY, events);
    }
}
