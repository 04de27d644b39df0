/*
 * Receives a toggle's Boolean and writes it to one md_* key in the PrefsHolder store, picked by
 * mode: 0 activities, 1 tasks, 2 leads, and any other mode upcoming.
 */
package app.ui;

import app.velmelor.PrefsHolder;

/** Toggle handlers that store the md_* preferences. */
public final class ModulePreferenceAction implements o5.l_2 {
    public final int mode;

    public final PrefsHolder preferences;

    public ModulePreferenceAction(PrefsHolder preferences, int mode) {
        this.mode = mode;
        this.preferences = preferences;
    }

    @Override
    public final Object e(Object value) {
        int mode = this.mode;
        // The value is unboxed as a Boolean, so a null or non-Boolean argument throws before
        // anything is written.
        boolean enabled = (Boolean) value;
        switch (mode) {
            case 0:
                preferences.store.putBoolean("md_activities", enabled);
                break;
            case 1:
                preferences.store.putBoolean("md_tasks", enabled);
                break;
            case 2:
                preferences.store.putBoolean("md_leads", enabled);
                break;
            default:
                preferences.store.putBoolean("md_upcoming", enabled);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
