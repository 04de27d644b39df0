/*
 * Dialog click handler whose variant picks one of five settings edits, using the clicked index
 * which where it matters. The two typed constructors fix variants 2 and 1. Variants 0, 3 and any
 * other value come only from the four-argument constructor, which assigns its arguments in the
 * order data, presenter, selection. onClick casts the three Object fields back by variant, so the
 * objects passed must match the variant.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import app.action.QuietTimeSetter;
import app.activity.MathUtils;
import app.activity2.DigestNotifier;
import app.activity2.NotifySettings;
import app.calls.ActionLambda2;
import app.form.FieldSpec;
import overlay.PanelScreen;
import app.text2.StringUtils;

import java.util.List;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final Object selection;
    public final Object presenter;
    public final Object data;

    public SettingsDialogClickListener(app.form.FieldSpec selection, SettingsGroupPage presenter, SettingsGroup data) {
        this.variant = 2;
        this.selection = selection;
        this.presenter = presenter;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.variant) {
            case 0: {
                EditText editText = (EditText) this.data;
                SettingsGroupPage settingsGroupPage = (SettingsGroupPage) this.presenter;
                FieldSpec fieldSpec = (FieldSpec) this.selection;
                // Input is trimmed, and blank input saves nothing: "  42 " is saved as "42", while
                // "   " is dropped.
                String value = StringUtils.trim(editText.getText().toString()).toString();
                if (value.length() <= 0) {
                    value = null;
                }
                if (value != null) {
                    settingsGroupPage.saveValue(fieldSpec.getKey(), value);
                }
                break;
            }
            case 1: {
                SettingsGroupPage settingsGroupPage = (SettingsGroupPage) this.presenter;
                FieldSpec fieldSpec = (FieldSpec) this.selection;
                // which indexes the list of pairs, and the pair's second value is saved under the
                // field key. An index outside the list throws.
                settingsGroupPage.saveValue(fieldSpec.getKey(), (String) ((kotlin.Pair) ((List) this.data).get(which)).getSecond());
                break;
            }
            case 2: {
                FieldSpec fieldSpec = (FieldSpec) this.selection;
                SettingsGroupPage settingsGroupPage = (SettingsGroupPage) this.presenter;
                SettingsGroup settingsGroup = (SettingsGroup) this.data;
                // which 0 with a field present edits that field. Any other which, or a null field,
                // stores an ActionLambda2 built with code 16 as the pending action and re-renders;
                // the field is passed along even when it is null.
                if (which == 0 && fieldSpec != null) {
                    settingsGroupPage.editField(fieldSpec);
                } else {
                    settingsGroupPage.setPendingAction(new ActionLambda2(settingsGroupPage, 16, fieldSpec));
                    settingsGroupPage.render();
                }
                break;
            }
            case 3: {
                NotifySettings notifySettings = (NotifySettings) this.data;
                PanelScreen panelScreen2 = (PanelScreen) this.presenter;
                Context context = (Context) this.selection;
                // Preset quiet-time pairs by which: 0 gives start 1260 and end 480, 1 gives 1320
                // and 420, 2 gives 1200 and 540, and 3 opens a time picker. Any other value sets
                // both to 0.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            if (which != 3) {
                                notifySettings.setQuietStart(0);
                                notifySettings.setQuietEnd(0);
                            } else {
                                // The picker starts from the stored n_quiet_start value, read with
                                // 1260 as the other argument and bounded through MathUtils.clamp
                                // with 0 and 1439. QuietTimeSetter receives the screen, the
                                // settings and the context.
                                panelScreen2.showTimePicker(MathUtils.clamp(notifySettings.getPrefs().getInt(1260, "n_quiet_start"), 0, 1439), new QuietTimeSetter(panelScreen2, notifySettings, context));
                            }
                        } else {
                            notifySettings.setQuietStart(1200);
                            notifySettings.setQuietEnd(540);
                        }
                    } else {
                        notifySettings.setQuietStart(1320);
                        notifySettings.setQuietEnd(420);
                    }
                } else {
                    notifySettings.setQuietStart(1260);
                    notifySettings.setQuietEnd(480);
                }
                // Runs for every which, 3 included, so the rescheduling and the panel rebuild
                // happen in the same click that opens the picker.
                DigestNotifier.scheduleFromNow(context);
                panelScreen2.buildHelpersPanel();
                break;
            }
            default: {
                NotifySettings notifySettings = (NotifySettings) this.data;
                int[] options = (int[]) this.presenter;
                PanelScreen panelScreen = (PanelScreen) this.selection;
                // which indexes the options array, so an index past its end throws. The chosen
                // value goes through MathUtils.clamp with 3 and 30 before it is stored under
                // n_stale_days.
                int i = options[which];
                notifySettings.getPrefs().putInt(MathUtils.clamp(i, 3, 30), "n_stale_days");
                panelScreen.buildHelpersPanel();
                break;
            }
        }
    }

    public SettingsDialogClickListener(SettingsGroupPage presenter, app.form.FieldSpec selection, List data) {
        this.variant = 1;
        this.presenter = presenter;
        this.selection = selection;
        this.data = data;
    }

    public SettingsDialogClickListener(Object obj, Object obj2, Object obj3, int i) {
        this.variant = i;
        this.data = obj;
        this.presenter = obj2;
        this.selection = obj3;
    }
}
