/*
 * Exposes one shared BiConsumerStub instance whose accept always throws. Class initialization
 * passes a single EntryState class map around IndexedEntry(1) to AssistUtils.discardCopy.
 */
package app.util;

import app.calls.AssistUtils;
import com.synoria.capture.assist.TextHelpers;
import callbacks.BiConsumerStub;

public final class PlainRegistrarB implements BiConsumerStub {
    public static final PlainRegistrarB INSTANCE = new PlainRegistrarB();

    @Override
    public final void accept(Object obj, Object other) {
        throw TextHelpers.classCastFor(obj);
    }

    static {
        AssistUtils.discardCopy(AssistUtils.newClassMap(EntryState.class, new IndexedEntry(1)));
    }
}
