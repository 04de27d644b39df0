/*
 * Runs one of four toggle actions picked by mode. Mode 0 updates the account session's selection
 * with a settings updater built from enabled, then runs the panel's pinned-keys action. Modes 1
 * and 2 remove an id or key from a set when enabled is true and add it otherwise, then rebuild the
 * screen's list. Any other mode applies the fixed value "me" to a field editor.
 */
package app.ui;

import android.widget.LinearLayout;

import app.calls.SettingsUpdater;
import app.company.AccountSession;
import app.velmelor.QueueEntry;
import app.shortcut.FieldEditor;
import app.shortcut2.DefaultValue;

public final class ToggleAction2 implements o5.a_2 {
    public final boolean enabled;
    public final int mode;
    public final Object target;
    public final Object argument;

    /**
     * This constructor always sets mode 0. The other constructor takes mode as given, and its
     * target and argument must match the casts of that mode's branch.
     */
    public ToggleAction2(AccountSession target, DuplicateCheckPanel argument, boolean enabled) {
        this.mode = 0;
        this.target = target;
        this.argument = argument;
        this.enabled = enabled;
    }

    public ToggleAction2(boolean enabled, Page target, Object argument, int mode) {
        this.mode = mode;
        this.enabled = enabled;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object a() {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                LeadQueuePage screen = (LeadQueuePage) this.target;
                QueueEntry entry = (QueueEntry) this.argument;
                // With enabled true the entry id is removed from editing, and with false it is
                // added; rebuildList runs in both cases.
                if (this.enabled) {
                    screen.editing.remove(entry.getId());
                } else {
                    screen.editing.add(entry.getId());
                }
                screen.rebuildList();
            } else if (mode == 2) {
                SettingsPage screen2 = (SettingsPage) this.target;
                SettingsCategory item = (SettingsCategory) this.argument;
                // Same rule for the open groups, keyed by the category key, followed by
                // refreshList.
                if (this.enabled) {
                    screen2.openGroups.remove(item.key);
                } else {
                    screen2.openGroups.add(item.key);
                }
                screen2.refreshList();
            } else {
                FieldEditor editor = (FieldEditor) this.target;
                LinearLayout linearLayout = (LinearLayout) this.argument;
                // When enabled, "me" is stored as a chosen value and the chosen row is redrawn;
                // otherwise a DefaultValue for "me" with its flag false is submitted.
                if (this.enabled) {
                    editor.chosenValues.put("me", "Me");
                    FieldEditor.renderChosen(linearLayout, editor);
                } else {
                    editor.submitValue(new DefaultValue("me", "Me", false));
                }
            }
        } else {
            AccountSession session = (AccountSession) this.target;
            DuplicateCheckPanel panel = (DuplicateCheckPanel) this.argument;
            // The selection update runs before the pinned-keys action, and enabled is carried into
            // the updater alongside 21.
            session.updateSelection(new SettingsUpdater(21, this.enabled));
            ((ScreenActions) panel.pinnedKeys).run();
        }
        return kotlin.Unit.INSTANCE;
    }
}
