/*
 * Exposes one shared BiConsumerStub instance whose accept always throws. Class initialization
 * builds a three-level class-map chain for AssistUtils.discardCopy.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import callbacks.BiConsumerStub;

public final class ThreeLevelChainRegistrarE implements BiConsumerStub {
    public static final ThreeLevelChainRegistrarE INSTANCE = new ThreeLevelChainRegistrarE();

    /**
     * Throws what TextHelpers.classCastFor(obj) returns.
     */
    @Override
    public final void accept(Object obj, Object other) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<EntryState> firstType = EntryState.class;
        Class<EntryState> secondType = EntryState.class;
        // The chain is built inside out from IndexedEntry(1) with holders 2 and 3.
        AssistUtils.discardCopy(AssistUtils.newClassMap(EntryState.class,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(secondType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(firstType, new IndexedEntry(1)), 2)), 3)));
    }
}
