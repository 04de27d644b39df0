package app.ui

import app.tasks.ResultHandler
import app.capture.model.CapturePlan
import kotlinx.coroutines.Dispatchers
import outbox.BgCleanup

/**
 * The coroutine bodies (runSave, runCapture, runSearch, runPicker), which nothing calls, are in
 * ActionCoroutine2: the panel members and lookup classes they use exist nowhere.
 */
class ActionCoroutine(
    private val host: CaptureFormPanel,
    private val plan: CapturePlan,
    private val handler: ResultHandler,
    private val cleanup: BgCleanup,
    private val hintEnabled: Boolean,
) {
    private val dispatcher = Dispatchers.IO
}
