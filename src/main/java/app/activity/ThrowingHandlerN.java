package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;
import encoding.BiConsumerStub;

public final class ThrowingHandlerN implements BiConsumerStub {
    public static final ThrowingHandlerN INSTANCE = new ThrowingHandlerN();

    @Override
    public void accept(Object k, Object v) {
        // Never returns normally: the key alone builds the exception, and the value is ignored.
        throw TextHelpers.throwSyntheticException(k);
    }

    // Registers the nested CompactSizeProvider entries when the class loads.
    static {
        // Five maps deep: ChainStep(1) sits in the innermost map, and the nest calls pass 2
        // through 5 going outward.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)), 2)), 3)), 4)), 5)));
    }
}
