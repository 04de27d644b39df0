package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;
import encoding.BiConsumerStub;

public final class ThrowingHandlerO implements BiConsumerStub {
    public static final ThrowingHandlerO INSTANCE = new ThrowingHandlerO();

    @Override
    public void accept(Object k, Object v) {
        // Never returns normally: the key alone builds the exception, and the value is ignored.
        throw TextHelpers.throwSyntheticException(k);
    }

    // Registers the nested CompactSizeProvider entries when the class loads.
    static {
        // Two maps: the inner one holds ChainStep(1) and goes through nest with 2.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)), 2)));
    }
}
