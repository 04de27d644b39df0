/*
 * Receives a minute of the day and writes it to NotifySettings prefs. After a digest time is
 * stored, it reschedules DigestNotifier from now and rebuilds the panel's helpers section. The
 * three-argument constructor fixes the mode at 2, which takes the default branch.
 */
package app.action;

import android.content.Context;

import app.activity.MathUtils;
import app.activity2.DigestNotifier;
import app.activity2.NotifySettings;
import overlay.PanelScreen;
import app.ui.MarkDoneAction;

// Takes a picked minute of the day: mode 0 stores the morning digest time, mode 1 the evening one,
// any other mode takes it as the quiet-hours start and then asks for the end.
public final class QuietTimeSetter implements o5.l_2 {
    public final int scheduler;
    public final NotifySettings settings;
    public final Context context;
    public final PanelScreen mode;

    public QuietTimeSetter(Context context, NotifySettings notifySettings, PanelScreen panelScreen, int i) {
        this.scheduler = i;
        this.settings = notifySettings;
        this.context = context;
        this.mode = panelScreen;
    }

    public QuietTimeSetter(PanelScreen panelScreen, NotifySettings notifySettings, Context context) {
        this.scheduler = 2;
        this.mode = panelScreen;
        this.settings = notifySettings;
        this.context = context;
    }

    @Override
    public final Object e(Object d) {
        switch (this.scheduler) {
            case 0:
                int it = ((Integer) d).intValue();
                // Clamping keeps the value inside one day: 1500 stores 1439 and -5 stores 0. In
                // this putInt the value comes before the key.
                this.settings.getPrefs().putInt(MathUtils.clamp(it, 0, 1439), "n_morning_min");
                // The write happens first, then the reschedule, then the panel rebuild.
                DigestNotifier.scheduleFromNow(this.context);
                this.mode.buildHelpersPanel();
                return kotlin.Unit.INSTANCE;
            case 1:
                int it2 = ((Integer) d).intValue();
                this.settings.getPrefs().putInt(MathUtils.clamp(it2, 0, 1439), "n_evening_min");
                DigestNotifier.scheduleFromNow(this.context);
                this.mode.buildHelpersPanel();
                return kotlin.Unit.INSTANCE;
            default:
                int it3 = ((Integer) d).intValue();
                // The end picker opens at the stored end, or at 480 (08:00) when none is stored,
                // clamped the same way. The picked start is passed into MarkDoneAction together
                // with 1, the settings, the context and the panel.
                int quietEnd = MathUtils.clamp(this.settings.getPrefs().getInt(480, "n_quiet_end"), 0, 1439);
                this.mode.showTimePicker(quietEnd, new MarkDoneAction(it3, 1, this.settings, this.context, this.mode));
                return kotlin.Unit.INSTANCE;
        }
    }
}
