/*
 * Adapts a TimePickerDialog listener to a one-argument callback that receives a single Integer.
 * For example, hour 21 and minute 30 arrive as 1290, which lies within the 0 to 1439 range used by
 * the minute settings.
 */
package app.action;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeSetAdapter implements TimePickerDialog.OnTimeSetListener {
    public final o5.l_2 callback;

    public TimeSetAdapter(o5.l_2 function1) {
        this.callback = function1;
    }

    @Override
    public final void onTimeSet(TimePicker view, int i, int i2) {
        // Passes the picked time on as minutes since midnight.
        this.callback.e(Integer.valueOf((i * 60) + i2));
    }
}
