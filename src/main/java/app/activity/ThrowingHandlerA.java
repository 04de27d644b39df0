package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;
import encoding.BiConsumerStub;

public final class ThrowingHandlerA implements BiConsumerStub {
    public static final ThrowingHandlerA INSTANCE = new ThrowingHandlerA();

    @Override
    public void accept(Object k, Object v) {
        // Never returns normally: the key alone builds the exception, and the value is ignored.
        throw TextHelpers.throwSyntheticException(k);
    }

    // Registers the nested CompactSizeProvider entries when the class loads.
    static {
        // One class map holding ChainStep(1), with no nest call.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)));
    }
}
