package app.ui

import app.capture.model.OdooModels
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * A step of the capture panel's startup, off the main thread: [step] 0 makes a chip for each record
 * type; 1 (after the model catalog) reads the fields of the types the user may create, so their
 * forms open without waiting.
 */
internal class StartupStep(private val panel: CaptureFormPanel, private val step: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (step) {
            0 -> synchronized(panel.chipMap) {
                for (model in OdooModels.allModels()) panel.chipMap.getOrPut(model.id) { CaptureFormPanel.Chip() }
            }
            else -> {
                val client = SessionManager.client()
                for (model in OdooModels.allModels()) {
                    val name = model.model ?: continue
                    if (panel.chipMap[model.id]?.enabled == false) continue
                    // A type whose fields cannot be read opens its form as before, reading them then.
                    runCatching { client.fieldsGet(name) }
                }
            }
        }
    }
}
