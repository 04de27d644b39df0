package encoders;

import java.io.IOException;

/**
 * Takes the one value being written.
 */
public interface ValueEncoderContext {
    ValueEncoderContext value(String value) throws IOException;

    ValueEncoderContext value(boolean value) throws IOException;
}
