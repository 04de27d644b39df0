package app.ui

import android.widget.LinearLayout
import app.activity3.ActivityRepository
import app.activity3.AgendaData
import app.activity3.PlanTask
import app.overlay.CallbackLambda
import app.util.DesignSettings
import java.time.LocalDate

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

    /** Adds nothing when data is null; an empty list gets a short explanation. */
    fun render(into: LinearLayout, data: AgendaData?) {
        val ui = env.queue
        val tasks = data?.tasks ?: return
        if (tasks.isEmpty()) {
            into.addView(ui.createHeader("No open tasks", "Odoo project tasks assigned to you appear here."))
            return
        }
        into.addView(ui.createCountLabel(tasks.size, "Tasks"))
        tasks.forEach { task ->
            val card = ui.createPaddedLayout(DesignSettings.themeColors.surface)
            card.addView(ui.createText(task.name.ifEmpty { "(no title)" }, 15.0f, DesignSettings.themeColors.textPrimary, true))
            // Empty parts are dropped so " · " only sits between present facts.
            val facts = listOf(task.projectName.orEmpty(), task.stageName, if (task.deadline.isNotEmpty()) "Due ${task.deadline}" else "")
                .filter { it.isNotEmpty() }
            if (facts.isNotEmpty()) card.addView(ui.createCaption(facts.joinToString(" · "), 12.0f))
            card.addView(ui.createButton("Open in Odoo", { env.updateModelCount(task.id, "project.task") }, false))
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
