/*
 * Turns a picker position into an id stored on a shared QuietScreen. The list holds ids in display
 * order, so position i maps to element i. After either id changes, records is set to null, the
 * screen is rendered, and then it reloads.
 */
package app.action;

import java.util.ArrayList;

// Maps a picked index to an id: mode 0 sets the stage, any other mode the source.
public final class IndexSelector implements o5.l_2 {
    public final QuietScreen state;
    public final int scheduler;
    public final ArrayList visibility;

    public IndexSelector(QuietScreen quietScreen, ArrayList list, int i) {
        this.scheduler = i;
        this.state = quietScreen;
        this.visibility = list;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.scheduler) {
            case 0:
                int it = ((Integer) obj).intValue();
                // For example, with ids [0, 3, 8] and position 2 the stage id becomes 8, and a
                // position past the end throws from get.
                int it2 = ((Number) this.visibility.get(it)).intValue();
                this.state.selectedStageId = it2;
                // Because records is cleared first, render runs with no records before reload.
                this.state.records = null;
                this.state.render();
                this.state.reload();
                return kotlin.Unit.INSTANCE;
            default:
                int it3 = ((Integer) obj).intValue();
                int it4 = ((Number) this.visibility.get(it3)).intValue();
                this.state.selectedSourceId = it4;
                this.state.records = null;
                this.state.render();
                this.state.reload();
                return kotlin.Unit.INSTANCE;
        }
    }
}
