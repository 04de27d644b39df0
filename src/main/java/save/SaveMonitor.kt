package save

import app.capture.model.FollowUp
import notify.SaveNotifier
import queue.SaveJob

/**
 * Follows the background saves: the jobs [running], their notifications, history and follow-ups;
 * [summarize] gives a saved record's line (type, id) and refresh() shows the state again.
 */
class SaveMonitor(
    val notifier: SaveNotifier,
    val queue: Jobs,
    val history: History,
    val followUps: FollowUps,
    val summarize: (String, Int) -> Any?,
    val refresh: () -> Unit,
) {
    val running: MutableSet<String> = LinkedHashSet()
    var lastTitle: String = ""

    fun interface Jobs {
        fun jobs(): List<SaveJob>
    }

    fun interface History {
        fun write(job: SaveJob, status: String, text: String?)
    }

    fun interface FollowUps {
        fun start(followUp: FollowUp)
    }
}
