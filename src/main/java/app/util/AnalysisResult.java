package app.util;

import com.google.firebase.encoders.EncodingException;

/**
 * The encoder a LogTransport's writer falls back to for a class with no encoder: it fails.
 */
public final class AnalysisResult implements m2.BiConsumerStub {
    public static final AnalysisResult INSTANCE = new AnalysisResult();

    @Override
    public void encode(Object value, Object context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
