/*
 * Refreshes a TabScreen. Every mode, including unknown ones, calls the same refresh, so the int
 * never changes the outcome. run() just calls a(), so both return kotlin.Unit after one refresh.
 */
package app.action;

import app.ui.TabScreen;

public final class RefreshAction implements o5.a_2 {
    public final int scheduler;
    public final TabScreen action;

    public RefreshAction(TabScreen tabScreen, int i) {
        this.scheduler = i;
        this.action = tabScreen;
    }

    @Override
    public final Object a() {
        switch (this.scheduler) {
            case 0:
                this.action.refresh();
                break;
            case 1:
                this.action.refresh();
                break;
            case 2:
                this.action.refresh();
                break;
            case 3:
                this.action.refresh();
                break;
            default:
                this.action.refresh();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }

    /** The refresh under the name the overdue move calls (getById). */
    public final Object run() {
        return a();
    }
}
