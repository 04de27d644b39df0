/*
 * Resume state for CalendarOptionsView.submit. It keeps the latest resume value and a label word,
 * and on resume it calls submit again, passing itself as the continuation.
 */
package app.ui;

public final class FetchContinuation2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int labelBits;
    public final CalendarOptionsView owner;

    public FetchContinuation2(CalendarOptionsView calendarOptionsView, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.owner = calendarOptionsView;
    }

    // Stores the resumed value and re-enters submit with the resume flag set.
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.submit(null, null, false, this);
    }
}
