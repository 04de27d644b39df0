package app.tasks2

/** A classified Google Tasks failure. */
class TasksException(
    val kind: ErrorCode,
    message: String,
    val errorCode: Int = 0,
    val retryable: Boolean = false,
    /** How long Google asked to wait before the next request; 0 when it did not say. */
    val retryAfterSeconds: Int = 0,
) : Exception(message)

/** [TasksException.kind] under the name TaskSyncContinuation reads. */
val TasksException.code: ErrorCode get() = kind
