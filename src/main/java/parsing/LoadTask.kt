package parsing

import app.ui.CaptureFormPanel
import app.ui.FormWidget
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Kind 18: fills [widget] from what the capture holds under [key] (the form type's prefill field), when the form is still the panel's. */
class LoadTask(
    private val app: CaptureFormPanel,
    private val widget: FormWidget,
    private val key: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (app.form === widget) widget.getRecord()?.store?.setValue(app.resolveTitle(), key)
    }
}
