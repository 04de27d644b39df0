package app.tasks2

/** A classified Google Tasks failure. */
class TasksException(
    val kind: ErrorCode,
    message: String,
    val errorCode: Int = 0,
    val retryable: Boolean = false
) : Exception(message)
