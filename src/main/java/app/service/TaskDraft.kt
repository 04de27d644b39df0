package app.service

import java.time.LocalDate

/** A project task to create: its title, description and deadline (null = none). */
class TaskDraft(val name: String, val description: String, val deadline: LocalDate?)

/** The Odoo task a row stands for. */
class TaskLink(val taskId: Int)
