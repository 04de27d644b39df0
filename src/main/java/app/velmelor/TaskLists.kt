package app.velmelor

/**
 * What one queue run did ([VelmeLor.syncPending]): the entries by outcome, the [error] that
 * stopped the run early (null when it ran through) and how many checked entries it left [pending].
 */
class TaskLists(
    val success: List<QueueEntry>,
    val needs: List<QueueEntry>,
    val unknown: List<QueueEntry>,
    val failed: List<QueueEntry>,
    val partial: List<QueueEntry>,
    val error: String?,
    val pending: Int,
)
