package app.shortcut

import android.widget.LinearLayout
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

/** Loads and renders [owner]'s first matches for [source] in the containers given. */
private class ActionCoroutine(
    val primaryContainer: LinearLayout,
    val secondaryContainer: LinearLayout,
    val source: String,
    val owner: FieldEditor,
    val compact: Boolean
) {
    suspend fun invoke() = owner.loadMatches(primaryContainer, secondaryContainer, source, compact)
}
