package app.ui

import android.widget.LinearLayout
import app.activity3.AgendaData
import app.util.DesignSettings

/** The plan's Odoo tasks tab: one card per project task of the plan's data. */
internal class TaskListPanel(@JvmField val env: OdooSession) {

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

    /** [render] under the compiled name PlanScreen calls. */
    fun c(into: LinearLayout, data: AgendaData?) = render(into, data)
}
