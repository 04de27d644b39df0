/*
 * Writes a boolean received through e into the RecentsPrefs store. The step fixed at construction
 * picks one of ten keys: steps 0 to 8 each have their own key, and any other step uses the recents
 * key. The argument is cast to Boolean, so a non-Boolean fails with ClassCastException and null
 * fails when unboxed. Prefs are fetched through getPrefs() on every call, and e returns
 * kotlin.Unit.
 */
package app.action;

import app.activity2.RecentsPrefs;

// Stores a switch value under the preference key chosen by the step.
public final class PrefBooleanSetter implements o5.l_2 {
    public final int step;
    public final RecentsPrefs settings;

    public PrefBooleanSetter(RecentsPrefs recentsPrefs, int i) {
        this.step = i;
        this.settings = recentsPrefs;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.step) {
            case 0:
                boolean value = ((Boolean) obj).booleanValue();
                // For example, step 0 with e(true) stores true under sh_followup.
                this.settings.getPrefs().putBoolean("sh_followup", value);
                return kotlin.Unit.INSTANCE;
            case 1:
                boolean value2 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_learned", value2);
                return kotlin.Unit.INSTANCE;
            case 2:
                boolean value3 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_suggest_type", value3);
                return kotlin.Unit.INSTANCE;
            case 3:
                boolean value4 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_undo", value4);
                return kotlin.Unit.INSTANCE;
            case 4:
                boolean value5 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_flow", value5);
                return kotlin.Unit.INSTANCE;
            case 5:
                boolean value6 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_templates", value6);
                return kotlin.Unit.INSTANCE;
            case 6:
                boolean value7 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_progress", value7);
                return kotlin.Unit.INSTANCE;
            case 7:
                boolean value8 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_missed", value8);
                return kotlin.Unit.INSTANCE;
            case 8:
                boolean value9 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_quickfind", value9);
                return kotlin.Unit.INSTANCE;
            // Any step outside 0 to 8, such as 9 or -1, lands here and writes sh_recents instead
            // of failing.
            default:
                boolean value10 = ((Boolean) obj).booleanValue();
                this.settings.getPrefs().putBoolean("sh_recents", value10);
                return kotlin.Unit.INSTANCE;
        }
    }
}
