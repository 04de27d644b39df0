package app.overlay

import kotlinx.coroutines.launch
import ui.FormJob
import app.ui.FormWidget

/**
 * OverlayCallback's kind 3 (a form field's lookup), which no caller builds, moved here unchanged.
 */
class OverlayCallback3(
    val owner: Any?,
    val kind: Int,
    val arg: Any?,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            3 -> {
                val form = owner as FormWidget
                val key = arg as String
                val name = p1 as String
                val done = p2 as (Any?, Any?) -> Any?
                form.scope.launch(block = FormJob(form, key, name, done, null, 4))
                return Unit
            }
        }
        return Unit
    }
}
