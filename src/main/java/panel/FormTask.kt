package panel

import app.capture.model.FieldSpec
import app.dispatch.FormController
import app.ui.CaptureFormPanel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Kind 7: puts the saved and Odoo's defaults into the new form: [defaults] go to [controller]
 * (the panel's scope runs this on the main thread); [fields] are the extra fields the form must ask.
 */
class FormTask(
    private val app: CaptureFormPanel,
    private val controller: FormController,
    private val fields: List<FieldSpec>,
    private val defaults: Map<String, Any?>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.applyValues(defaults + fields.filter { it.id !in defaults }.associate { it.id to null })
    }
}
