/*
 * Exposes one shared BiConsumerStub instance whose accept always throws. Class initialization
 * builds a two-level class-map chain and passes it to AssistUtils.discardCopy.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import callbacks.BiConsumerStub;

public final class TwoLevelChainRegistrarC implements BiConsumerStub {
    public static final TwoLevelChainRegistrarC INSTANCE = new TwoLevelChainRegistrarC();

    @Override
    public final void accept(Object obj, Object other) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<EntryState> firstType = EntryState.class;
        // IndexedEntry(1) sits in the inner map, which is wrapped by holder 2 and then the outer
        // EntryState map.
        AssistUtils.discardCopy(AssistUtils.newClassMap(EntryState.class,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(firstType, new IndexedEntry(1)), 2)));
    }
}
