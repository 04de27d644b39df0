/*
 * Zero-argument action on a RecordSearchPanel that returns Unit. Variant 0 resets the panel, and
 * any other variant asks it to load more results.
 */
package app.ui;

import kotlin.Unit;
import o5.a_2;

public final class DeferredStopAction implements a_2 {
    public final int variant;
    public final RecordSearchPanel target;

    public DeferredStopAction(RecordSearchPanel recordSearchPanel, int i) {
        this.variant = i;
        this.target = recordSearchPanel;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                this.target.reset();
                break;
            default:
                RecordSearchPanel recordSearchPanel = this.target;
                // Loads only when no load is running and more results remain, so repeated triggers
                // during a load start nothing.
                if (!recordSearchPanel.getLoading() && recordSearchPanel.getHasMore()) {
                    recordSearchPanel.loadResults();
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
