package n2;

import java.util.HashMap;

/**
 * Collects the encoders a log writer uses: a(type, encoder) maps a value class to its object
 * encoder. context holds the object encoders, payload the value encoders, holder the encoder for
 * classes found in neither.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class a_2 {
    public final HashMap context = new HashMap();
    public final HashMap payload = new HashMap();
    public Object holder = app.activity.e_2.INSTANCE;

    public a_2 a(Class<?> type, m2.d encoder) {
        context.put(type, encoder);
        payload.remove(type);
        return this;
    }
}
