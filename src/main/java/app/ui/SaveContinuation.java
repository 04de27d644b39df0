/*
 * A suspend lambda that creates a calendar event through the view's repository, using a key, an
 * event spec and a force flag. invoke builds a fresh copy through create, storing the scope in
 * value, and runs it with Unit. The repository call sits inside a try, so a throw becomes a
 * failure result before it is turned into a message. A successful call returns createEvent's
 * result unchanged.
 */
package app.ui;

import app.calendar.CalendarEventSpec;
import app.calendar.MessageFailure;
import app.capture.model.OdooErrors;

public final class SaveContinuation extends app.coroutines2.BinarySuspendLambda implements o5.p_2 {
    public Object value;
    public final CalendarOptionsView repository;
    public final String key;
    public final CalendarEventSpec request;
    /**
     * Passed unchanged to createEvent.
     */
    public final boolean force;

    public SaveContinuation(CalendarOptionsView calendarOptionsView, String str, CalendarEventSpec calendarEventSpec,
            boolean z, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.repository = calendarOptionsView;
        this.key = str;
        this.request = calendarEventSpec;
        this.force = z;
    }

    @Override
    public final kotlin.coroutines.Continuation create(kotlin.coroutines.Continuation continuation, Object obj) {
        // Each create returns a new instance with the same view, key, request and force, so one
        // SaveContinuation can be started any number of times.
        SaveContinuation settingsDetailTask = new SaveContinuation(
                this.repository, this.key, this.request, this.force, continuation);
        settingsDetailTask.value = obj;
        return settingsDetailTask;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj2 must be a Continuation and obj a CoroutineScope; any other types throw
        // ClassCastException at these casts.
        return ((SaveContinuation)create((kotlin.coroutines.Continuation) obj2, (kotlinx.coroutines.CoroutineScope) obj))
                .invokeSuspend(kotlin.Unit.INSTANCE);
    }

    // Creates the event; a failure comes back as a readable message
    // instead of the raw exception.
    @Override
    public final Object invokeSuspend(Object input) {
        // value holds the scope passed to f; it must be a kotlinx.coroutines.CoroutineScope.
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) this.value;
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown before the event is created.
        kotlin.ResultKt.throwOnFailure(input);
        CalendarOptionsView repo = this.repository;
        String key = this.key;
        CalendarEventSpec request = this.request;
        boolean force = this.force;
        Object raw;
        try {
            raw = repo.repository.createEvent(key, request, force);
        } catch (Throwable t) {
            raw = kotlin.ResultKt.createFailure(t);
        }
        // A non-null result from Results.exceptionOf becomes a MessageFailure; otherwise raw passes through
        // unchanged.
        Throwable readable = error.Results.exceptionOf(raw);
        if (readable != null) {
            // The exception's message, which may be null, goes to describe with UNKNOWN as the
            // second argument.
            String friendly = OdooErrors.describe(readable.getMessage(), "UNKNOWN");
            return new MessageFailure(friendly);
        }
        return raw;
    }
}
