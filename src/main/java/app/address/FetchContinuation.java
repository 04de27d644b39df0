package app.address;

import app.coroutines2.SuspendLambda;

public final class FetchContinuation extends SuspendLambda {
    public Object value;
    public int bits;
    public final OcrProcessor host;

    public FetchContinuation(OcrProcessor theObject, SuspendLambda continuation) {
        super(continuation);
        this.host = theObject;
    }

    @Override
    public final Object resume(Object obj) {
        this.value = obj;
        this.bits |= Integer.MIN_VALUE;
        return this.host.processBitmap(null, null, this);
    }
}
