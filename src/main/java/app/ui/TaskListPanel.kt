package app.ui

import android.widget.LinearLayout
import app.activity.htmlToText
import app.activity.stripCodeMarkers
import app.activity3.ActivityRepository
import app.activity3.AgendaData
import app.activity3.PlanTask
import app.calls.ActionClickListener
import app.calls.ActionRunnable2
import app.capture.model.IdNameRecord
import app.overlay.CallbackLambda
import app.ui2.NotificationUi
import app.util.DesignSettings
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import odoo.ActivityType

/** The plan's Odoo tasks tab: one card per project task of the plan's data. */
class TaskListPanel(@JvmField val env: OdooSession) {
    /** [env] under the compiled name the tab's actions and updaters read. */
    @JvmField val d_2: OdooSession = env
    /** Id of the expanded task and of the task whose deadline is being set (0 = none), as the tab's actions toggle them. */
    @JvmField var b = 0
    @JvmField var c = 0
    /** Id of the task the tab's other toggle (DeferredAction2's last mode) marks (0 = none). */
    @JvmField var a = 0
    /** The subtasks of the expanded task [b], once loaded (app.calls.ActionContinuation kind 14). */
    @JvmField var f: List<PlanTask> = emptyList()
    /** The tab's mode under its compiled name, as LambdaDispatcher kind 12 sets it before the poller reloads. */
    @JvmField var e = ConnectionMode.ODOO

    /** The stages of each project, read once when one of its tasks is expanded (empty until read). */
    private val stages = HashMap<Int, List<IdNameRecord>>()

    /**
     * Adds nothing when data is null; an empty list gets a short explanation. Each card has its star
     * ([ActionClickListener] 14), its description's first line or all of it ([a]), Done, Deadline (the
     * date row, [c]), Details (the stages to move to and the subtasks, [b]) and Open in Odoo.
     */
    fun render(into: LinearLayout, data: AgendaData?) {
        val ui = env.queue
        val ctx = env.host.context
        val tasks = data?.tasks ?: return
        if (tasks.isEmpty()) {
            into.addView(ui.createHeader("No open tasks", "Odoo project tasks assigned to you appear here."))
            return
        }
        into.addView(ui.createCountLabel(tasks.size, "Tasks"))
        tasks.forEach { task ->
            val card = ui.createPaddedLayout(DesignSettings.themeColors.surface)
            val top = ui.createHorizontalLayout()
            val star = ui.createText(if (task.priority == "1") "\u2605" else "\u2606", 18.0f, DesignSettings.themeColors.warning, true)
            star.setOnClickListener(ActionClickListener(this, 14, task))
            top.addView(star)
            top.addView(ui.createText("  " + task.name.ifEmpty { "(no title)" }, 15.0f, DesignSettings.themeColors.textPrimary, true))
            card.addView(top)
            // Empty parts are dropped so " · " only sits between present facts.
            val facts = listOf(task.projectName.orEmpty(), task.stageName, if (task.deadline.isNotEmpty()) "Due ${task.deadline}" else "",
                if (task.isDone) task.stateLabel else "").filter { it.isNotEmpty() }
            if (facts.isNotEmpty()) card.addView(ui.createCaption(facts.joinToString(" · "), 12.0f))
            val note = stripCodeMarkers(htmlToText(task.description))
            if (note.isNotEmpty()) {
                val first = note.lineSequence().first().take(120)
                card.addView(ui.createText(if (a == task.id) note else first, 12.0f, DesignSettings.themeColors.muted, false))
                if (first != note) card.addView(NotificationUi.createClickableLabel(ui, if (a == task.id) "Less" else "More", DeferredAction2(this, task, 5)))
            }
            val buttons = ui.createHorizontalLayout()
            if (!task.isDone) buttons.addView(ui.createButton("Done", DeferredAction2(this, task, 2), true))
            buttons.addView(ui.createButton("Deadline", DeferredAction2(this, task, 4), false))
            buttons.addView(ui.createButton(if (b == task.id) "Less" else "Details", DeferredAction2(this, task, 3), false))
            buttons.addView(ui.createButton("Open in Odoo", DeferredAction2(this, task, 1), false))
            card.addView(ActivityListBuilder.wrapInScroll(ctx, buttons))
            if (c == task.id) {
                // The shortcuts count from the plan's today, as the activities' Reschedule does.
                val today = env.timestamp.today
                val dates = ui.createHorizontalLayout()
                listOf("Today" to today, "Tomorrow" to today.plusDays(1L), "In 3 days" to today.plusDays(3L),
                    "Next Monday" to today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)), "In 1 week" to today.plusWeeks(1L))
                    .forEach { (label, day) -> dates.addView(AssistantUi.createLinkLabel(ctx, label, false, ActionRunnable2(this, task, day, 26))) }
                card.addView(ActivityListBuilder.wrapInScroll(ctx, dates))
                if (task.deadline.isNotEmpty()) card.addView(NotificationUi.createClickableLabel(ui, "Remove deadline", DeferredAction2(this, task, 0)))
            }
            if (b == task.id) {
                val pid = task.projectId
                if (pid !in stages) {
                    stages[pid] = emptyList()
                    @Suppress("UNCHECKED_CAST")
                    OdooSession.runWithRetry(env, { (it as ActivityRepository).getTaskStages(pid) }) { stages[pid] = it as List<IdNameRecord>; env.poller?.run() }
                }
                val moves = ui.createHorizontalLayout()
                stages[pid].orEmpty().forEach { stage ->
                    moves.addView(AssistantUi.createLinkLabel(ctx, stage.name, stage.id == task.stageId,
                        ActionRunnable2(this, task, ActivityType(stage.id, stage.name), 25)))
                }
                card.addView(ActivityListBuilder.wrapInScroll(ctx, moves))
                if (task.childCount > 0) {
                    card.addView(ui.createCountLabel(task.childCount, "Subtasks"))
                    if (f.isEmpty()) card.addView(ui.createText("Loading subtasks\u2026", 12.0f, DesignSettings.themeColors.muted, false))
                    f.forEach { card.addView(ui.createText(listOf(it.name, it.stageName).filter(String::isNotEmpty).joinToString(" · "), 13.0f, DesignSettings.themeColors.textPrimary, false)) }
                }
            }
            into.addView(card)
        }
    }

    /**
     * Sets [task]'s deadline to [date] in Odoo (removes it when null); the tab then shows the new
     * deadline and closes the date row ([CallbackLambda] 1).
     */
    fun e(task: PlanTask, date: LocalDate?) {
        OdooSession.runWithRetry(env, { (it as ActivityRepository).updateTaskDeadline(task.id, date, null) },
            { CallbackLambda(this, task, date?.toString(), date, 1).e(it) })
    }

    /** [render] under the compiled name PlanScreen calls. */
    fun c(into: LinearLayout, data: AgendaData?) = render(into, data)

    companion object {
        /**
         * A copy of [task] for the tab's list, in the compiled default-argument form: set bits 1 to 4
         * of [mask] keep the task's priority, stage id, stage name and deadline over the values given;
         * a clear bit 5 (the marked-done update) gives it the done state.
         */
        @JvmStatic
        fun b(panel: TaskListPanel, task: PlanTask, priority: String?, stageId: Int, stageName: String?, deadline: String?, mask: Int): PlanTask =
            task.copy(
                priority = if ((mask and 2) != 0) task.priority else priority.orEmpty(),
                stageId = if ((mask and 4) != 0) task.stageId else stageId,
                stageName = if ((mask and 8) != 0) task.stageName else stageName.orEmpty(),
                deadline = if ((mask and 16) != 0) task.deadline else deadline.orEmpty(),
                state = if ((mask and 32) != 0) task.state else "1_done"
            )
    }
}
