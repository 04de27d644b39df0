package app.tasks

import androidx.profileinstaller.ProfileInstaller
import app.rules.RuleEvaluator
import java.io.Serializable

/** Reports a profile-install result code and its data to the evaluator's diagnostics callback. */
class ResultTask(
    val evaluator: RuleEvaluator,
    val code: Int,
    val data: Serializable?,
    val kind: Int
) : Runnable {
    override fun run() {
        (evaluator.secondary as ProfileInstaller.DiagnosticsCallback).onResultReceived(code, data)
    }
}
