/*
 * Exposes one shared BiConsumerStub instance whose accept always throws. Class initialization
 * builds a four-level nested class-map chain and passes it to AssistUtils.discardCopy.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import callbacks.BiConsumerStub;

public final class FourLevelChainRegistrarB implements BiConsumerStub {
    public static final FourLevelChainRegistrarB INSTANCE = new FourLevelChainRegistrarB();

    /**
     * Throws whatever TextHelpers.classCastFor returns for obj; other is unused.
     */
    @Override
    public final void accept(Object obj, Object other) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<EntryState> firstType = EntryState.class;
        Class<EntryState> secondType = EntryState.class;
        Class<EntryState> thirdType = EntryState.class;
        // The chain is built inside out from IndexedEntry(1), with holders numbered 2, 3 and 4.
        // Every Class argument is EntryState.class.
        AssistUtils.discardCopy(AssistUtils.newClassMap(EntryState.class,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(thirdType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(secondType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(firstType, new IndexedEntry(1)), 2)), 3)), 4)));
    }
}
