/*
 * Shared BiConsumerStub that rejects every accept call. A static block wraps ThrowingRegistrarKey
 * maps four levels deep, once, when the class loads.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar4 implements BiConsumerStub {
    /**
     * Initialized before the static block, because static initializers run in textual order.
     * Building the instance therefore comes ahead of the map nesting.
     */
    public static final ClassChainRegistrar4 INSTANCE = new ClassChainRegistrar4();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Every call throws whatever TextHelpers.classCastFor builds from the first argument; the
        // second argument is never read.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        // All four keys are the identical Class object, so the levels differ only by depth and
        // holder number.
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key3 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key4 = ThrowingRegistrarKey.class;

        // Four wrappings around the ChainStep(1) map, with holder numbers 2, 3, 4, 5 from inside
        // out; the outer map is discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key4,
                AssistUtils.createHolder(AssistUtils.newClassMap(key3,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)), 4)), 5)));
    }
}
