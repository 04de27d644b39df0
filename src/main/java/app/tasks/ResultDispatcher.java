package app.tasks;

import outbox.OutboxEntry;

/**
 * Hands an outbox entry to the handler's delegate.
 * In mode 0 a copy of the entry with some fields reset is delivered instead.
 */
public final class ResultDispatcher implements Runnable {

    public final int mode;
    public final ResultHandler source;
    public final OutboxEntry result;

    public ResultDispatcher(ResultHandler source, OutboxEntry result, int mode) {
        this.mode = mode;
        this.source = source;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Mode 0 delivers the entry returned by copyWith rather than result itself, and
                // every other mode delivers result unchanged. The second deliver argument is
                // always null.
                source.delegate.deliver(OutboxEntry.copyWith(result, 0, 0L, null, null, null, 0, 0L, null, 33552383), null);
                break;
            default:
                source.delegate.deliver(result, null);
                break;
        }
    }
}
