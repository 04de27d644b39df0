/*
 * Resumes OcrProcessor.processBitmap as a Kotlin ContinuationImpl: it stores the resume value,
 * sets the sign bit of bits and re-enters processBitmap with this object and two null arguments.
 */
package app.address;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public Object value;
    public int bits;
    public final OcrProcessor host;

    public FetchContinuation(OcrProcessor theObject, Continuation continuation) {
        super(continuation);
        this.host = theObject;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.bits |= Integer.MIN_VALUE;
        return this.host.processBitmap(null, null, this);
    }
}
