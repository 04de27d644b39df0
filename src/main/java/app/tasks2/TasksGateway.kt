package app.tasks2

import android.content.Context
import app.form.PrefStore

/** What the Google Tasks screens work with: the stored Google settings and a Tasks client. */
class TasksGateway(val context: Context) {
    val prefs = PrefStore(context, 1)
    val client: GoogleTasksClient = GoogleTasksHelper.createClient(context)
    /** GoogleTasksPanel's name for prefs. */
    val payload: PrefStore get() = prefs
}
