/*
 * Builds the ordered setup checklist from the permission helper, the chosen setup mode and the
 * company display options. Each ChecklistSource row holds an id, a title, a description, a button
 * label and a final flag taken from the matching condition. The rows come in a fixed order: Odoo
 * connection, then an optional company choice, then assistant or screen sharing, then the overlay
 * permission, then the side rail switch.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;

import java.util.List;
import app.ui.ChecklistSource;
import app.ui.DisplayOptions;
import app.ui.PermissionChecker;
import app.ui.SetupMode;

public abstract class SetupChecklist {
    public static List<ChecklistSource> build(PermissionChecker helper, SetupMode mode, DisplayOptions status) {
        boolean hasOverlay;
        // The Odoo row's flag is true only when the service is ready and sync is off. When sync is
        // on, the row's wording changes to logging in again.
        boolean z = helper.isServiceReady() && !helper.isSyncEnabled();
        Context context = helper.context;
        // A missing mode counts as the assistant mode
        boolean z2 = (mode == null ? SetupMode.ASSISTANT : mode) == SetupMode.ASSISTANT;
        List<ChecklistSource> list = ListUtils.newBuffer();
        list.add(new ChecklistSource("odoo", helper.isSyncEnabled() ? "Log in to Odoo again" : "Connect Odoo", "Needed to save and find records.", helper.isSyncEnabled() ? "Log in" : "Connect", z));
        // The company row appears only when the options are expanded, and its flag is their
        // visible value.
        if (status.expanded) {
            list.add(new ChecklistSource("company", "Choose your default company", "New records go there unless you pick another.", "Choose", status.visible));
        }
        // The assistant row appears when the app already is the default assistant or the mode is
        // the assistant one. Any other mode gets the screen sharing row, whose flag follows
        // isProjecting.
        if (helper.isDefaultAssistant() || z2) {
            list.add(new ChecklistSource("assistant", "Set Quick Capture as your assistant", "One time. After that + reads the exact text, with no screen sharing.", "Set up", helper.isDefaultAssistant()));
        } else {
            list.add(new ChecklistSource("screen", "Start screen sharing", "You chose screen sharing, so Android asks first.", "Start", helper.isProjecting()));
        }
        hasOverlay = Settings.canDrawOverlays(context);
        list.add(new ChecklistSource("overlay", "Allow the side rail over other apps", "So the side rail can float on top of WhatsApp, Chrome and the rest.", "Allow", hasOverlay));
        // Without overlay permission this flag is true, so only the overlay row stays false until
        // that permission is given.
        list.add(new ChecklistSource("bubble", "Turn the side rail on", "It is off right now.", "Turn on", !Settings.canDrawOverlays(context) || helper.isButtonEnabled()));
        return ListUtils.finishBuffer(list);
    }
}
