package ui

import app.ui.FormWidget
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A generated form's field lookup, launched in the form's scope (overlay OverlayCallback 3 builds
 * kind 4 with the field's [key], the typed [name] and [done]). [completion] is the compiled form's
 * continuation slot; callers pass null. Nothing in the code tells what kind 4 looks up or hands
 * [done], and nothing builds OverlayCallback 3, so running it does nothing.
 */
class FormJob(
    val form: FormWidget,
    val key: String,
    val name: String,
    val done: (Any?, Any?) -> Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }
}
