package callbacks;

import java.util.function.BiConsumer;

/**
 * An encoder registered for a value class: accept(value, context) writes the value; a(value,
 * context) is the same call as the encoder registry makes it.
 */
public interface BiConsumerStub extends BiConsumer<Object, Object>, m2.d {
    @Override
    default void a(Object value, Object context) {
        accept(value, context);
    }
}
