package app.health2

import app.calls.DispatchRunnable
import com.synoria.capture.assist.AssistResult

class AssistResultHandler(
    internal val owner: HealthCheckFragment,
    private val kind: Int,
) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 passes the result to the main thread.
                owner.mainHandler.post(DispatchRunnable(owner, 28, result as Result<*>))
            }

            else -> {
                val res = result as AssistResult
                // The screenshot is not shown on this page, so it is freed right away.
                res.screenshot?.recycle()
                owner.host.setTitle("Assistant answered: ${res.kind.name.lowercase()}")
                // With results null and checkStarted false, refresh shows the placeholder and
                // starts a new check.
                owner.results = null
                owner.checkStarted = false
                owner.refresh()
            }
        }
    }
}
