/*
 * Encoder singleton whose encode always throws the exception TextHelpers.classCastFor builds from
 * its first argument, so it writes nothing.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import m2.BiConsumerStub;

public final class TripleEncoder implements BiConsumerStub {
    public static final TripleEncoder INSTANCE = new TripleEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ChainTarget> type = ChainTarget.class;
        Class<ChainTarget> type2 = ChainTarget.class;
        // At class load, nests three ChainTarget class maps through binding holders 2 and 3 around
        // ChainStep(1) for discardCopy.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ChainTarget.class, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type2, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type, new ChainStep(1)), 2)), 3)));
    }
}
