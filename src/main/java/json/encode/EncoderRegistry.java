/*
 * Holds the per-class encoder tables that JSON writing consults. It starts with value encoders for
 * String, Boolean and Date, and registerEncoder adds object encoders. A class lives in at most one
 * table, because every put removes it from the other. Registering an object encoder for String
 * therefore replaces the built-in string encoder.
 */
package json.encode;

import java.util.Date;
import java.util.HashMap;

import encoders.BiConsumerStub;
import encoders.config.EncoderConfig;

public final class EncoderRegistry implements EncoderConfig {

    /**
     * Raw maps keyed by Class; values are cast when looked up.
     */
    public final HashMap objectEncoders = new HashMap();

    public final HashMap valueEncoders = new HashMap();
    public final FallbackEncoder fallbackEncoder = FallbackEncoder.INSTANCE;
    /**
     * False means null fields are written as JSON null rather than left out.
     */
    public boolean ignoreNullValues = false;
    public static final DateEncoder FALLBACK_CONTEXT = new DateEncoder();

    public EncoderRegistry() {
        valueEncoders.put(String.class, ValueEncoder.STRING_ENCODER);
        objectEncoders.remove(String.class);
        valueEncoders.put(Boolean.class, ValueEncoder.BOOLEAN_ENCODER);
        objectEncoders.remove(Boolean.class);
        valueEncoders.put(Date.class, FALLBACK_CONTEXT);
        objectEncoders.remove(Date.class);
    }

    @Override
    public final EncoderConfig registerEncoder(Class cls, BiConsumerStub objectEncoder) {
        objectEncoders.put(cls, objectEncoder);
        valueEncoders.remove(cls);
        return this;
    }
}
