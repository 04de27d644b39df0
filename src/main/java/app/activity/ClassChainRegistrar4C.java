/*
 * BiConsumerStub singleton whose accept refuses every call. Its class-load block builds three
 * levels of ThrowingRegistrarKey map nesting once.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar4C implements BiConsumerStub {
    /**
     * Assigned first during class initialization, before the static block runs, by textual order.
     */
    public static final ClassChainRegistrar4C INSTANCE = new ClassChainRegistrar4C();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Always throws a value built from the first argument; the second argument plays no part.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        // The three keys are one and the same Class object, so holder numbers and depth are the
        // only differences.
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key3 = ThrowingRegistrarKey.class;

        // Three nested levels at class load: holders numbered 2, 3 and 4 wrap the ChainStep(1)
        // map, and the result is discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key3,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)), 4)));
    }
}
