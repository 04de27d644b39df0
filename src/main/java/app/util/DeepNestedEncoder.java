/*
 * Encoder singleton whose encode always throws the exception that TextHelpers.classCastFor builds
 * from its first argument, so it writes nothing. It holds no state beyond INSTANCE, and its static
 * initializer runs once when the class loads.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import m2.BiConsumerStub;

public final class DeepNestedEncoder implements BiConsumerStub {
    public static final DeepNestedEncoder INSTANCE = new DeepNestedEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ChainTarget> type = ChainTarget.class;
        Class<ChainTarget> type2 = ChainTarget.class;
        Class<ChainTarget> type3 = ChainTarget.class;
        Class<ChainTarget> type4 = ChainTarget.class;
        Class<ChainTarget> type5 = ChainTarget.class;
        // Nests six ChainTarget class maps through binding holders numbered 2 to 6 around
        // ChainStep(1), then passes the outermost map to discardCopy.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ChainTarget.class, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type5, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type4, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type3, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type2, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type, new ChainStep(1)), 2)), 3)), 4)), 5)), 6)));
    }
}
