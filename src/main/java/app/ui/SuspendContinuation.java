/*
 * Continuation that holds the saved locals of CaptureActions.addToCalendar between suspensions. On
 * resume, invokeSuspend stores the delivered value in lastValue and sets the sign bit of state. It
 * then calls addToCalendar again, with null for the other three arguments and this object as the
 * continuation.
 */
package app.ui;

import app.calendar.CalendarEventSpec;
import app.calendar.CalendarInfo;
import app.activity.CalendarResult;
import app.rules.CaptureActions;

import java.util.Map;

public final class SuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String url;
    public Map params;
    public String name;
    public TaskReminderSection session;
    public CalendarResult result;
    public CalendarInfo request;
    public CalendarEventSpec response;
    public Object lastValue;
    public int state;
    public final CaptureActions host;

    public SuspendContinuation(CaptureActions actions, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.host = actions;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.lastValue = obj;
        this.state |= Integer.MIN_VALUE;
        return this.host.addToCalendar(null, null, null, this);
    }
}
