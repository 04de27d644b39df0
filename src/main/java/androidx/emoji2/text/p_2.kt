package androidx.emoji2.text

/** The plan's Odoo tasks tab under its compiled name (its actions and updaters import it so). */
typealias p_2 = app.ui.TaskListPanel
