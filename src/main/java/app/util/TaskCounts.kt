package app.util

/** Tasks saved in Odoo in this run (TaskSaveCoroutine counts them). */
var totalCreatedTasks = 0
