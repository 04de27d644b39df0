/*
 * Runs one of three startup jobs on whatever thread calls it, and kind chooses the job. Kind 0
 * only starts a background thread that runs the outbox check as kind 2. Every job swallows its own
 * exceptions.
 */
package app.startup2

import app.ui.AssistantUi
import com.synoria.capture.App
import com.synoria.capture.data.OutboxJobService
import outbox.AppContainer

/**
 * Background startup work for [App]; [kind] selects which task runs.
 */
class StartupTask(
    @JvmField val app: App,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> runResumeScheduling()
            1 -> runOnboardingPrewarm()
            else -> runColdStartPrewarm()
        }
    }

    private fun runColdStartPrewarm() {
        runCatching {
            AppContainer.init(app)
            // Returns early when the outbox has no waiting item, so no job or worker starts.
            if (AppContainer.outboxSettings.outbox.waitingItems().firstOrNull() == null) return@runCatching
            OutboxJobService.scheduleJob(AppContainer.appContext)
            AppContainer.outboxSettings.startWorker()
        }
    }

    private fun runOnboardingPrewarm() {
        runCatching { AssistantUi.getOnboardingStore(app) }
    }

    // Runs the outbox check on a low-priority daemon thread.
    private fun runResumeScheduling() {
        val thread = Thread(StartupTask(app, 2), "oqc-resume")
        thread.isDaemon = true
        // 1 is the lowest Java thread priority; as a daemon, the thread does not keep the process
        // alive.
        thread.priority = 1
        thread.start()
    }
}
