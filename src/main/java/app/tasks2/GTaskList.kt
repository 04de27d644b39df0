/*
 * Pairs a task list's id with its title.
 */
package app.tasks2

data class GTaskList(val id: String, val title: String)
