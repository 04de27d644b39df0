/*
 * Opens one of four notification dialogs chosen by the int. Mode 0 lists day counts for quiet
 * leads and mode 1 lists quiet-hour ranges. Mode 2 and any other value open a time picker seeded
 * with the stored morning or evening minute. Choices go to a SettingsDialogClickListener (modes 4
 * and 3) or a QuietTimeSetter (modes 0 and 1), each given the same settings and panel. The two
 * constructors differ only in parameter order.
 */
package app.action;

import android.app.AlertDialog;
import android.content.Context;

import app.activity2.NotifySettings;
import overlay.PanelScreen;
import app.ui.SettingsDialogClickListener;

import java.util.ArrayList;

public final class QuietDialogAction implements o5.a_2 {
    public final int mode;
    public final Context context;
    public final NotifySettings settings;
    public final PanelScreen scheduler;

    public QuietDialogAction(Context context, NotifySettings notifySettings, PanelScreen panelScreen, int i) {
        this.mode = i;
        this.context = context;
        this.settings = notifySettings;
        this.scheduler = panelScreen;
    }

    public QuietDialogAction(PanelScreen panelScreen, NotifySettings notifySettings, Context context, int i) {
        this.mode = i;
        this.scheduler = panelScreen;
        this.settings = notifySettings;
        this.context = context;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0: {
                // Day counts offered for the stale-lead threshold.
                int[] options = {5, 7, 10, 14, 21};
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle("Quiet leads after");
                ArrayList<String> labels = new ArrayList<>(options.length);
                for (int it = 0; it < options.length; it++) {
                    // Labels follow the options order, for example 5 becomes "5 days", so dialog
                    // position i matches options[i], which the listener receives.
                    labels.add(options[it] + " days");
                }
                // Converting to String[] gives an array that is also a CharSequence[], which
                // setItems needs.
                CharSequence[] items = (CharSequence[]) labels.toArray(new String[0]);
                builder.setItems(items, new SettingsDialogClickListener(this.settings, options, this.scheduler, 4)).show();
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle("Quiet hours");
                CharSequence[] items = new String[]{"21:00 - 08:00 (default)", "22:00 - 07:00",
                        "20:00 - 09:00", "Choose the times...", "No quiet hours"};
                // The five labels are fixed text, so the listener has to read a position by its
                // place in this array.
                builder.setItems(items, new SettingsDialogClickListener(this.settings, this.scheduler, this.context, 3)).show();
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                int morningNow = this.settings.getMorningMinute();
                // The picker opens at the current morning minute, and QuietTimeSetter mode 0
                // stores the picked value.
                this.scheduler.showTimePicker(morningNow, new QuietTimeSetter(this.context, this.settings, this.scheduler, 0));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                int eveningNow = this.settings.getEveningMinute();
                this.scheduler.showTimePicker(eveningNow, new QuietTimeSetter(this.context, this.settings, this.scheduler, 1));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
