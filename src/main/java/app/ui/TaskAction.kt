package app.ui

import android.content.Intent
import app.tasks2.GoogleTasksHelper
import com.synoria.capture.ui.MainActivity
import kotlinx.coroutines.launch

/**
 * GoogleTasksPanel's links and banner buttons: 1 refreshes the lists, 2, 7 and 8 connect Google,
 * 3 and 9 open the one-time setup, 4 and 5 retry the last add, 6 undoes it and 10 picks the
 * default list ("My Tasks").
 */
internal class TaskAction(private val panel: GoogleTasksPanel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            1 -> panel.scope.launch { PlanStatusCoroutine(panel).loadStatus() }
            2, 7, 8 -> GoogleTasksHelper.openConsent(panel.context)
            3, 9 -> runCatching {
                panel.context.startActivity(
                    Intent(panel.context, MainActivity::class.java).putExtra("screen", "tasks_setup")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
            }
            4, 5 -> panel.scope.launch { panel.loadStatus() }
            6 -> panel.scope.launch { PlanStatusCoroutine(panel).loadResult(3) }
            else -> {
                panel.settings.listId = "@default"
                panel.rebuildPanel()
            }
        }
    }
}
