/*
 * Runs one CalendarOptionsView action chosen by mode; any mode above 2 behaves like mode 0. The
 * add work runs as an EventAddAnyway coroutine in the view's own scope, so a() returns before that
 * work ends.
 */
package app.ui;

import app.calendar.CalendarEventSpec;

/**
 * Calendar options view actions. Modes 0 and 3 clear the results and refresh, 1 starts the
 * event task, 2 only clears the results.
 */
public final class ViewClearAction implements o5.a_2 {
    public final int mode;

    public final CalendarOptionsView view;

    public ViewClearAction(CalendarOptionsView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                view.getResultContainer().removeAllViews();
                view.scheduleRefresh();
                break;
            }
            case 1: {
                CalendarOptionsView view = this.view;
                CalendarEventSpec spec = view.getSpec();
                String title = view.getTitle();
                // Without a spec or a title there is nothing to add, so the click does nothing.
                if (spec != null && title != null) {
                    kotlinx.coroutines.BuildersKt.launch(view.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new EventAddAnyway(view, title, spec));
                }
                break;
            }
            case 2:
                // The results are cleared without scheduleRefresh, so the container stays empty
                // until something else fills it.
                view.getResultContainer().removeAllViews();
                break;
            default: {
                view.getResultContainer().removeAllViews();
                view.scheduleRefresh();
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
