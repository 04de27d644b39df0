package encoders.config;

import encoders.BiConsumerStub;

/**
 * Takes the object encoder to use for a class.
 */
public interface EncoderConfig {
    EncoderConfig registerEncoder(Class cls, BiConsumerStub encoder);
}
