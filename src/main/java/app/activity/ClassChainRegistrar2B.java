package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar2B implements BiConsumerStub {
    public static final ClassChainRegistrar2B INSTANCE = new ClassChainRegistrar2B();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Always throws, built from obj; obj2 is ignored.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;

        // Runs once at class load: the ChainStep(1) map is wrapped with holder 2, then 3, and
        // the outer map is discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)));
    }
}
