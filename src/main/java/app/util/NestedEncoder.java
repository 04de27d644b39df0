/*
 * Encoder singleton whose encode always throws the exception that TextHelpers.classCastFor builds
 * from its first argument, so nothing is written.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import m2.BiConsumerStub;

public final class NestedEncoder implements BiConsumerStub {
    public static final NestedEncoder INSTANCE = new NestedEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ChainTarget> type = ChainTarget.class;
        Class<ChainTarget> type2 = ChainTarget.class;
        Class<ChainTarget> type3 = ChainTarget.class;
        // At class load, nests four ChainTarget class maps through binding holders 2 to 4 around
        // ChainStep(1) and passes the outer map to discardCopy.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ChainTarget.class, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type3, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type2, AssistUtils.createBindingHolder(AssistUtils.newClassMap(type, new ChainStep(1)), 2)), 3)), 4)));
    }
}
