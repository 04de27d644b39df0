package app.tasks2

/** The task lists and the open and completed tasks of one list, with any load error. */
class TaskListSnapshot(
    val lists: List<GTaskList>,
    val listId: String,
    val open: List<GTask>,
    val completed: List<GTask>,
    val stale: Boolean = false,
    val error: TasksProblem? = null
) {
    val listTitle: String
        get() = lists.firstOrNull { it.id == listId }?.title
            ?: if (listId == "@default") "My Tasks" else listId
}
