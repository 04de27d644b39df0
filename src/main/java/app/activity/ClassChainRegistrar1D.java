package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar1D implements BiConsumerStub {
    public static final ClassChainRegistrar1D INSTANCE = new ClassChainRegistrar1D();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Always throws, built from obj; obj2 is ignored.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        // Single level: the ChainStep(1) map is built once at class load, then discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class, new ChainStep(1)));
    }
}
