package app.ui

import android.content.Context
import android.widget.LinearLayout
import app.capture.model.CaptureMode2
import app.capture.model.OdooModels
import kotlinx.coroutines.CoroutineScope

/**
 * The duplicate panel's form for the existing record of [model]: the generated form in update
 * [mode] with [fields] pinned; [onPick] gets another record the user picks instead.
 * [mask] is the compiled call's default-argument mask (unused).
 */
class UpdateForm(
    val context: Context,
    val scope: CoroutineScope,
    val env: CaptureEnv?,
    val mode: CaptureMode2,
    val fields: List<String>,
    val model: String,
    val compact: Boolean,
    val onPick: PickCallback?,
    mask: Int = 0,
) {
    val root: LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    var form: FormWidget? = null

    /** Builds the form into [root] (mode 1: the generated form, as for an existing record). */
    fun build() {
        root.removeAllViews()
        val widget = FormWidget(context, OdooModels.findModel(model), env, scope, null, FormOptions(fields), if (mode == CaptureMode2.UPDATE) 1 else 0)
        form = widget
        root.addView(widget.primaryContainer)
    }
}
