package app.summary

import app.core.AppLog

/** Notes shown summaries in the app's diagnostic log; on only while a log sink is set. */
object Telemetry {
    val enabled: Boolean get() = AppLog.sink != null

    fun report(summary: Summary, model: String, surface: Surface, app: String, detail: String) {
        AppLog.sink?.write(
            "summary surface=${surface.name.lowercase()} key=${summary.key()} lines=${summary.lines.size} model=$model app=$app $detail".trim()
        )
    }
}
