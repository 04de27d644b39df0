/*
 * A Runnable that, when run, launches an ActionCoroutine with the given containers, source, owner
 * and compact flag on the host's coroutine scope.
 */
package app.shortcut

import android.widget.LinearLayout
import app.ui.ActionCoroutine
import kotlinx.coroutines.launch

class LaunchTask(
    val primaryContainer: LinearLayout,
    val secondaryContainer: LinearLayout,
    val source: String,
    val owner: FieldEditor,
    val compact: Boolean
) : Runnable {
    override fun run() {
        // Keeps the job in searchJob, so the next search can cancel it.
        owner.searchJob = owner.host.scope.launch {
            ActionCoroutine(
                primaryContainer,
                secondaryContainer,
                source,
                owner,
                compact
            ).invoke()
        }
    }
}
