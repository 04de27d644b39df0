package encoders;

import java.io.IOException;

/**
 * Writes a value as one bare JSON value through the context.
 */
public interface TypedEncoder {
    void encode(Object obj, ValueEncoderContext context) throws IOException;
}
