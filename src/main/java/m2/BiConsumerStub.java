package m2;

import com.google.firebase.encoders.ObjectEncoder;

/**
 * An object encoder: encode(value, context) writes the value's fields to the context.
 */
@SuppressWarnings("rawtypes")
public interface BiConsumerStub extends ObjectEncoder {
}
