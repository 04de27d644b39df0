package app.ui;

import app.activity.GoogleCalendarStatus;
import app.util.ExceptionUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;
import o5.p_2;

/**
 * RefreshSuspend's variant 0 (nothing builds RefreshSuspend; GoogleCalendarStatus.fetchCalendarStatus,
 * OdooSession's client and its snapshot() exist nowhere), moved here unchanged. Variant 0 fetches
 * calendar status from a snapshot of the client and wraps the value or the captured failure in a
 * kotlin.Result.
 */
public final class RefreshSuspend2 extends app.coroutines2.BinarySuspendLambda implements p_2 {
    public final int variant;
    public Object scope;
    public final TaskPanel source;

    public RefreshSuspend2(TaskPanel taskPanel, Continuation continuation, int i) {
        super(continuation);
        this.variant = i;
        this.source = taskPanel;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        switch (this.variant) {
            case 0:
                RefreshSuspend2 refreshSuspend = new RefreshSuspend2(this.source, continuation, 0);
                refreshSuspend.scope = obj;
                return refreshSuspend;
        }
        return null;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                return ((RefreshSuspend2)create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
        }
        return null;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object oBoundsArray;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        TaskPanel taskPanel = this.source;
        switch (this.variant) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                ExceptionUtils.throwIfFailure(obj);
                try {
                    oBoundsArray = GoogleCalendarStatus.fetchCalendarStatus(taskPanel.env.client.snapshot());
                    // break leads to the shared wrap after the switch; variant 1 wraps and returns
                    // inline instead.
                    break;
                } catch (Throwable th) {
                    oBoundsArray = ExceptionUtils.toFailure(th);
                    break;
                }
        }
        return error.Results.box(oBoundsArray);
    }
}
