package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar1C implements BiConsumerStub {
    public static final ClassChainRegistrar1C INSTANCE = new ClassChainRegistrar1C();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Always throws an exception built from obj; obj2 is never read.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;

        // One wrapping at class load: the ChainStep(1) map goes into holder 2, then the outer
        // map is discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)));
    }
}
