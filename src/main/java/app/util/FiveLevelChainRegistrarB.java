/*
 * Exposes one shared BiConsumerStub instance whose accept always throws. Class initialization
 * builds a five-level nested class-map chain and passes it to AssistUtils.discardCopy.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import callbacks.BiConsumerStub;

public final class FiveLevelChainRegistrarB implements BiConsumerStub {
    public static final FiveLevelChainRegistrarB INSTANCE = new FiveLevelChainRegistrarB();

    /**
     * Always throws the exception that TextHelpers.classCastFor builds from obj; other is unused.
     */
    @Override
    public final void accept(Object obj, Object other) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<EntryState> firstType = EntryState.class;
        Class<EntryState> secondType = EntryState.class;
        Class<EntryState> thirdType = EntryState.class;
        Class<EntryState> fourthType = EntryState.class;
        // The chain is built inside out from IndexedEntry(1), and the createBindingHolder calls
        // take 2 through 5 in turn. Every Class argument is EntryState.class.
        AssistUtils.discardCopy(AssistUtils.newClassMap(EntryState.class,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(fourthType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(thirdType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(secondType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(firstType, new IndexedEntry(1)), 2)), 3)), 4)), 5)));
    }
}
