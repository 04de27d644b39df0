/*
 * Stateless singleton BiConsumerStub whose accept rejects every call. Its class initializer does a
 * one-time, two-level nesting of ThrowingRegistrarKey maps.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar2C implements BiConsumerStub {
    public static final ClassChainRegistrar2C INSTANCE = new ClassChainRegistrar2C();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Always throws what TextHelpers.classCastFor builds from the first argument; the second
        // argument is ignored.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        // Both keys are the same Class object, so the levels differ only by holder number.
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;

        // Class-load step: the ChainStep(1) map is wrapped in holder 2, then holder 3, and the
        // outer map is discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)));
    }
}
