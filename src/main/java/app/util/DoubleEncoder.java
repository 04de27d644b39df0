/*
 * Encoder singleton whose encode always throws classCastFor of its first argument, so it never
 * writes.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import m2.BiConsumerStub;

public final class DoubleEncoder implements BiConsumerStub {
    public static final DoubleEncoder INSTANCE = new DoubleEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ChainTarget> type = ChainTarget.class;
        // At class load, wraps two ChainTarget class maps with binding holder 2 around
        // ChainStep(1) and passes them to discardCopy.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ChainTarget.class, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type, new ChainStep(1)), 2)));
    }
}
