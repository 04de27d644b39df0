// Stand-in for the text recognizer's protobuf-lite message base (GeneratedMessageLite), members its messages call only.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class gc {
    private static final Map<Class<?>, gc> DEFAULT_INSTANCES = new ConcurrentHashMap<>();

    /** Registers the default instance of a message type (called from its static initializer). */
    public static void d(Class<?> type, gc defaultInstance) {
        DEFAULT_INSTANCES.put(type, defaultInstance);
    }

    /** A new builder of this message (action 5). */
    public final bc k() {
        return (bc) i(5, null);
    }

    /**
     * The message's own work by action: 1 is-initialized, 3 schema, 4 new instance, 5 new builder,
     * 6 default instance; null for the others.
     */
    protected abstract Object i(int action, gc input);
}
