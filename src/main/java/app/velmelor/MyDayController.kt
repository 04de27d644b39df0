/*
 * Holds My day's repository, preferences and event callbacks together with a coroutine scope on
 * the default dispatcher, where a SupervisorJob keeps one failed child from cancelling the others.
 */
package app.velmelor

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class MyDayController internal constructor(
    private val ctx: Context,
    private val repo: ActivityRepository,
    private val prefs: PrefsHolder,
    private val refreshEvents: () -> Any?,
    private val syncEvents: () -> Any?
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
}
