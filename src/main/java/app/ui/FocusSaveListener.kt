/*
 * Saves an edit field's text as soon as the field loses focus, using the shared reference to reach
 * any save still queued on the handler.
 */
package app.ui

import android.os.Handler
import android.view.View
import android.widget.EditText
import app.form.SettingsTransform
import kotlin.jvm.internal.Ref

internal class FocusSaveListener(
    val pendingSave: Ref.ObjectRef<Runnable?>,
    val saveCallback: SettingsTransform,
    val editText: EditText,
    val handler: Handler
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            val p = pendingSave.element
            // Cancels any queued post of the held runnable on this handler before saving now.
            if (p != null) handler.removeCallbacks(p)
            val v = editText.text.toString()
            saveCallback(v)
        }
    }
}
