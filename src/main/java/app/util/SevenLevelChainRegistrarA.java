/*
 * Exposes one shared BiConsumerStub instance whose accept always throws. Class initialization
 * nests seven class maps around IndexedEntry(1) and passes the outermost one to
 * AssistUtils.discardCopy, keeping no reference to it.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import callbacks.BiConsumerStub;

public final class SevenLevelChainRegistrarA implements BiConsumerStub {
    /**
     * Assigned before the static block runs, because static initializers run in source order.
     */
    public static final SevenLevelChainRegistrarA INSTANCE = new SevenLevelChainRegistrarA();

    /**
     * Never returns normally; the exception it throws comes from TextHelpers.classCastFor(obj).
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
        Class<EntryState> fifthType = EntryState.class;
        Class<EntryState> sixthType = EntryState.class;
        // The chain is built inside out, with six createBindingHolder calls taking 2 through 7.
        // All seven Class arguments are EntryState.class.
        AssistUtils.discardCopy(AssistUtils.newClassMap(EntryState.class,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(sixthType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(fifthType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(fourthType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(thirdType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(secondType,
                AssistUtils.createBindingHolder(AssistUtils.newClassMap(firstType, new IndexedEntry(1)), 2)), 3)), 4)), 5)), 6)),
                7)));
    }
}
