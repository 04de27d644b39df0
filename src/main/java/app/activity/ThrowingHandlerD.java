package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;
import encoding.BiConsumerStub;

public final class ThrowingHandlerD implements BiConsumerStub {
    public static final ThrowingHandlerD INSTANCE = new ThrowingHandlerD();

    @Override
    public void accept(Object k, Object v) {
        // Never returns normally: the key alone builds the exception, and the value is ignored.
        throw TextHelpers.throwSyntheticException(k);
    }

    // Registers the nested CompactSizeProvider entries when the class loads.
    static {
        // Three maps deep: ChainStep(1) is innermost, and the nest calls pass 2, then 3.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)), 2)), 3)));
    }
}
