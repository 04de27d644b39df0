/*
 * Dispatches the plan screen's menu actions by kind and can be called both as a Kotlin function
 * and as a Runnable. Kinds 0, 1 and any unmatched kind open new screens, 2 and 8 call renderPlan,
 * and 4, 5 and 7 call loadPlan(true). Kind 3 clears the pull-refresh flag, and kind 6 swaps the
 * screen's content for a chooser whose rows are further MenuActions.
 */
package app.ui

import app.util.DesignSettings
import app.ui2.NotificationUi

class MenuActions(val owner: PlanScreen, private val kind: Int) : () -> Unit, Runnable {
    /** The same action, for the Java callers that hold it as the plan's redraw (OdooSession.poller). */
    override fun run() = invoke()

    override fun invoke() {
        when (kind) {
            0 -> owner.env.host.navigateTo(NewMeetingScreen(null, "", "", null))
            1 -> owner.env.host.navigateTo(ScreenPage())
            2 -> owner.renderPlan()
            3 -> owner.pull.refreshing = false
            4 -> owner.loadPlan(true)
            5 -> owner.loadPlan(true)
            6 -> {
                val env = owner.env
                val ctx = env.host.context
                val ui = env.queue
                // Body and banner are both emptied, so the chooser is the only content left; its
                // Cancel label uses kind 2, which calls renderPlan.
                owner.body.removeAllViews()
                owner.banner.removeAllViews()
                val panel = ui.createPaddedLayout(DesignSettings.themeColors(ctx).background)
                panel.addView(ui.createText("Add to Odoo", 16f, DesignSettings.themeColors(ctx).textColor, true))
                panel.addView(ui.createCaption("Opens Odoo's own form for it - the same fields as in the web client.", 12f))
                // Follow-up passes kind 9, which reaches the else branch and opens ActivityForm,
                // while Meeting and Task reuse kinds 0 and 1.
                PlanScreen.addRow(ctx, ui, panel,
                    "Follow-up",
                    "A call, e-mail or reminder with a due date, on a lead, contact, task, applicant or project", MenuActions(owner, 9))
                PlanScreen.addRow(ctx, ui, panel,
                    "Meeting",
                    "An event in your Odoo calendar, with attendees, reminders and location", MenuActions(owner, 0))
                PlanScreen.addRow(ctx, ui, panel,
                    "Task",
                    "A task in a project, with assignees, deadline and stage", MenuActions(owner, 1))
                panel.addView(NotificationUi.createClickableLabel(ui, "Cancel", MenuActions(owner, 2)))
                owner.body.addView(panel)
            }
            7 -> owner.loadPlan(true)
            8 -> owner.renderPlan()
            else -> owner.env.host.navigateTo(ActivityForm())
        }
    }
}
