package m2;

import java.io.IOException;

/**
 * Writes a value to an encoder context: a(value, context).
 */
public interface a_2 {
    void a(Object value, Object context) throws IOException;
}
