/*
 * Encoder singleton whose encode always throws classCastFor of its first argument; at class load
 * it passes one ChainTarget map of ChainStep(1) to discardCopy.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import m2.BiConsumerStub;

public final class SingleEncoder implements BiConsumerStub {
    public static final SingleEncoder INSTANCE = new SingleEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        AssistUtils.discardCopy(AssistUtils.newClassMap(ChainTarget.class, new ChainStep(1)));
    }
}
