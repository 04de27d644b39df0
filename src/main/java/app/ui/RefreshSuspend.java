/*
 * Coroutine body bound to a TaskPanel. create and invoke copy it onto a new continuation before
 * running it, and invokeSuspend completes without suspending.
 */
package app.ui;

import app.activity.GoogleCalendarStatus;
import app.util.ExceptionUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;
import o5.p_2;

/**
 * Variant 0 fetches calendar status from a snapshot of the client; any other variant loads all
 * tasks. Both wrap the value or the captured failure in a kotlin.Result.
 */
public final class RefreshSuspend extends app.coroutines2.BinarySuspendLambda implements p_2 {
    public final int variant;
    public Object scope;
    public final TaskPanel source;

    public RefreshSuspend(TaskPanel taskPanel, Continuation continuation, int i) {
        super(continuation);
        this.variant = i;
        this.source = taskPanel;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        // Variant 0 is copied as 0 and every other value as 1, so 4 becomes 1. invokeSuspend
        // treats all non-zero variants alike, so the copy behaves the same.
        switch (this.variant) {
            case 0:
                RefreshSuspend refreshSuspend = new RefreshSuspend(this.source, continuation, 0);
                refreshSuspend.scope = obj;
                return refreshSuspend;
            default:
                RefreshSuspend refreshSuspend2 = new RefreshSuspend(this.source, continuation, 1);
                refreshSuspend2.scope = obj;
                return refreshSuspend2;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // The copy gets the receiver in scope and is run with Unit as the resume value.
                return ((RefreshSuspend) create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((RefreshSuspend)create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object oBoundsArray;
        Object oBoundsArray2;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        TaskPanel taskPanel = this.source;
        switch (this.variant) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                // In both branches, the resume value goes to ExceptionUtils.throwIfFailure before
                // any work.
                ExceptionUtils.throwIfFailure(obj);
                try {
                    // The client is snapshotted before the status call. If anything in the chain
                    // throws, including env or getClient, the throwable is captured instead of
                    // propagating.
                    oBoundsArray = GoogleCalendarStatus.fetchCalendarStatus(taskPanel.env.getClient().snapshot());
                    // break leaves the switch and reaches the shared box call at the end; the
                    // default branch instead boxes and returns directly.
                    break;
                } catch (Throwable th) {
                    oBoundsArray = ExceptionUtils.toFailure(th);
                    break;
                }
            default:
                CoroutineScope coroutineScope2 = (CoroutineScope) this.scope;
                ExceptionUtils.throwIfFailure(obj);
                try {
                    oBoundsArray2 = taskPanel.taskService().loadAll();
                } catch (Throwable th2) {
                    oBoundsArray2 = ExceptionUtils.toFailure(th2);
                }
                return error.Results.box(oBoundsArray2);
        }
        return error.Results.box(oBoundsArray);
    }
}
