/*
 * Updates the filter state on a shared QuietScreen from a picked position, then clears records,
 * renders and reloads, in that order. Mode 0 reads the position as an index into filters, and
 * other modes read it as a two-way choice.
 */
package app.action;

import app.activity2.ActivityModel;

// Mode 0 selects a filter by index; any other mode turns "mine only" on for index 0.
public final class SelectionHandler implements o5.l_2 {
    public final int visibility;
    public final QuietScreen state;

    public SelectionHandler(QuietScreen quietScreen, int i) {
        this.visibility = i;
        this.state = quietScreen;
    }

    @Override
    public final Object e(Object obj) {
        int it = ((Integer) obj).intValue();
        switch (this.visibility) {
            case 0:
                this.state.selectedFilter = (ActivityModel) this.state.filters.get(it);
                // A new filter resets the stage and source ids to 0 and empties both lists, so no
                // earlier stage or source choice carries over.
                this.state.selectedStageId = 0;
                this.state.selectedSourceId = 0;
                this.state.stages.clear();
                this.state.sources.clear();
                this.state.records = null;
                this.state.render();
                this.state.reload();
                return kotlin.Unit.INSTANCE;
            default:
                // Only position 0 turns mineOnly on; position 1 or any other position turns it
                // off.
                boolean areEqual = it == 0;
                this.state.mineOnly = areEqual;
                this.state.records = null;
                this.state.render();
                this.state.reload();
                return kotlin.Unit.INSTANCE;
        }
    }
}
