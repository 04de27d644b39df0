package encoders;

import java.io.IOException;

/**
 * Writes a value as the fields of a JSON object through the context.
 */
public interface BiConsumerStub {
    void encode(Object obj, ObjectEncoderContext context) throws IOException;
}
