/*
 * Singleton BiConsumerStub whose accept rejects every call. Its class initializer runs a one-time,
 * three-level nesting of ThrowingRegistrarKey maps.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar3 implements BiConsumerStub {
    /**
     * Assigned before the static block executes, since static initializers run in the order they
     * appear.
     */
    public static final ClassChainRegistrar3 INSTANCE = new ClassChainRegistrar3();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Always throws: the value is built by TextHelpers.classCastFor from the first argument,
        // and the second argument is never used.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        // All three keys are the same Class object, so only the nesting depth and holder numbers
        // distinguish the levels.
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key3 = ThrowingRegistrarKey.class;

        // Three levels at class load: key1's ChainStep(1) map goes into holder 2, key2's into 3,
        // key3's into 4, then the result is discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key3,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)), 4)));
    }
}
