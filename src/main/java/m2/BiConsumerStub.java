package m2;

import com.google.firebase.encoders.ObjectEncoder;

import java.io.IOException;

/**
 * An object encoder: encode(value, context) writes the value's fields to the context; a(value,
 * context) is the same call as the log writers make it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public interface BiConsumerStub extends ObjectEncoder, d {
    @Override
    default void a(Object value, Object context) throws IOException {
        encode(value, context);
    }
}
