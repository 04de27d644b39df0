package app.ui;

import app.calendar.CalendarEventSpec;
import app.calendar.CalendarInfo;
import app.activity.CalendarResult;
import app.rules.CaptureActions;

import java.util.Map;

public final class SuspendContinuation extends h5.c_2 {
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

    public SuspendContinuation(CaptureActions actions, h5.c_2 continuation) {
        super(continuation);
        this.host = actions;
    }

    @Override
    public final Object h(Object obj) {
        this.lastValue = obj;
        // Sets the top bit before re-entering addToCalendar, so state 1 becomes 0x80000001. The
        // null arguments carry nothing; lastValue holds the resume value.
        this.state |= Integer.MIN_VALUE;
        return this.host.addToCalendar(null, null, null, this);
    }
}
