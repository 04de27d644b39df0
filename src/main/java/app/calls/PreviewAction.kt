package app.calls

import android.content.Context
import android.view.View
import app.capture.model.SessionManager
import app.rules.Language
import app.rules.TemplateContext
import app.rules.TemplateFiller
import app.ui3.LabeledEditField
import app.ui3.TextStyle2
import app.ui3.ToneLayout
import app.action.ContactViews as ViewFactory

/**
 * The quick-reply editor's "Preview": each language's text as a customer would get it, filled for
 * an example customer and signed with the user's own name, shown in [box]. Built without them
 * (kind 7), it does nothing.
 */
class PreviewAction(
    val box: ToneLayout?,
    val fields: Map<Language, LabeledEditField>?,
    val context: Context?,
) : () -> Any? {
    /** Kind 7: a tap on the sample capture sheet (ActionRunnable 11), which has no texts to preview. */
    constructor(kind: Int) : this(null, null, null)

    override fun invoke(): Any? {
        val box = box ?: return Unit
        val fields = fields ?: return Unit
        val context = context ?: return Unit
        val me = runCatching { SessionManager.instance.getSettings().userName }.getOrDefault("")
        val example = TemplateContext("Asha Patel", "Patel Traders", "the quote", me)
        box.removeAllViews()
        for ((language, field) in fields) {
            val text = field.edit.text.toString()
            if (text.isBlank()) continue
            box.addView(ViewFactory.createText(context, language.label + ": " + TemplateFiller.fillTemplate(text, example), TextStyle2.Footnote, false))
        }
        if (box.childCount == 0) {
            box.addView(ViewFactory.createText(context, "Write a text first.", TextStyle2.Footnote, true))
        }
        box.visibility = View.VISIBLE
        return Unit
    }
}
