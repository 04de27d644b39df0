/*
 * Zero-argument callback that forwards a stored ResolutionAction and CalendarAccessStatus to
 * CalendarCheckScreen.handlePermissionAction and returns Unit. All four fields are set in the
 * constructor and are final, so each call repeats the same request with the same status.
 */
package app.ui;

import app.calendar.CalendarAccessStatus;
import app.calendar.ResolutionAction;
import kotlin.Unit;
import o5.a_2;

public final class ApplyLayoutAction implements a_2 {
    public final int variant;
    public final CalendarCheckScreen host;
    public final ResolutionAction request;
    public final CalendarAccessStatus response;

    public ApplyLayoutAction(CalendarCheckScreen calendarCheckScreen, ResolutionAction resolutionAction, CalendarAccessStatus calendarAccessStatus, int i) {
        this.variant = i;
        this.host = calendarCheckScreen;
        this.request = resolutionAction;
        this.response = calendarAccessStatus;
    }

    @Override
    public final Object a() {
        // The variant only picks a branch, and both branches make the identical call, so a variant
        // of 0, 1 or any other value gives the same result.
        switch (this.variant) {
            case 0:
                ResolutionAction resolutionAction = this.request;
                CalendarAccessStatus calendarAccessStatus = this.response;
                this.host.handlePermissionAction(resolutionAction, calendarAccessStatus);
                break;
            default:
                ResolutionAction resolutionAction2 = this.request;
                CalendarAccessStatus calendarAccessStatus2 = this.response;
                this.host.handlePermissionAction(resolutionAction2, calendarAccessStatus2);
                break;
        }
        return Unit.INSTANCE;
    }
}
