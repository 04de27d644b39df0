package encoding;

import java.util.function.BiConsumer;

/**
 * An encoder registered for a value class: accept(value, context) writes the value.
 */
public interface BiConsumerStub extends BiConsumer<Object, Object> {
}
