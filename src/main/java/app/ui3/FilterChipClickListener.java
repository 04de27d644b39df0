/*
 * Click handler for one chip in a ChipGroupView. A click updates the group's selection, refreshes
 * the checks, gives a tick haptic, pulses the label if the chip ended up selected, and then passes
 * the new selection to onSelectionChanged.
 */
package app.ui3;

import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import app.util.HapticFeedback;
import common.SetUtils;

public final class FilterChipClickListener implements View.OnClickListener {
    public final ChipGroupView filter;
    public final int id;
    public final TextView label;

    public FilterChipClickListener(ChipGroupView chipGroupView, int id, TextView textView) {
        this.filter = chipGroupView;
        this.id = id;
        this.label = textView;
    }

    @Override
    public final void onClick(View view) {
        ChipGroupView chipGroupView = this.filter;
        boolean multiSelect = chipGroupView.multiSelect;
        int chipId = this.id;
        // In multi-select mode the id is toggled: selection {2,5} with a tap on 5 gives {2}, and a
        // tap on 3 gives {2,3,5}. In single-select mode the selection becomes just {id}, so
        // tapping the chip that is already selected keeps it selected.
        chipGroupView.selection = multiSelect ? chipGroupView.selection.contains(Integer.valueOf(chipId)) ? SetUtils.minus(chipGroupView.selection, Integer.valueOf(chipId)) : SetUtils.plus(chipGroupView.selection, Integer.valueOf(chipId)) : SetUtils.setOf(Integer.valueOf(chipId));
        // The checks are refreshed before the listener is told, so the chips already show the new
        // state when the callback runs.
        chipGroupView.refreshChecks();
        TextView textView = this.label;
        HapticFeedback.performTickHaptic(textView);
        if (chipGroupView.selection.contains(chipId)) {
            PathInterpolator pathInterpolator = Animations.DECELERATE_INTERPOLATOR;
            Animations.pulseText(textView);
        }
        // Called on every click, even when single-select mode leaves the selection the same.
        chipGroupView.onSelectionChanged.invoke(chipGroupView.selection);
    }
}
