/*
 * BiConsumerStub singleton that always throws on accept. Loading the class nests
 * ThrowingRegistrarKey maps two levels deep, once.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar2L implements BiConsumerStub {
    /**
     * Built first during class initialization, ahead of the static block, by textual order.
     */
    public static final ClassChainRegistrar2L INSTANCE = new ClassChainRegistrar2L();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Each call throws what classCastFor returns for obj; the second argument is ignored.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;

        // Runs once at class load: key1's ChainStep(1) map is wrapped in holder 2, key2's in
        // holder 3, then discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)));
    }
}
