package app.menu

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import app.menu2.Config

/**
 * Names of Odoo records as the lists show them: the model's label and the record id, e.g.
 * "Lead #42"; a long press on a row copies its label.
 */
object ModelLabels {

    /** The model's label ("Lead" for crm.lead), or the technical name when it has none. */
    @JvmStatic
    fun modelName(model: String): String = Config.appByModel[model]?.name ?: model

    /** "Lead #42"; without a positive id only the model's label. */
    @JvmStatic
    fun label(recordId: Int, model: String): String =
        if (recordId > 0) modelName(model) + " #" + recordId else modelName(model)

    @JvmStatic
    fun describe(recordId: Int, model: String): String = if (model.isBlank()) "" else label(recordId, model)

    @JvmStatic
    fun recordLabel(recordId: Int, model: String): String = describe(recordId, model)

    @JvmStatic
    fun formatRecordTitle(recordId: Int, model: String): String = describe(recordId, model)

    /** What a save became, e.g. "Lead Acme"; empty when nothing is known. */
    @JvmStatic
    fun savedAs(model: String?, name: String?): String =
        listOfNotNull(model?.takeIf { it.isNotBlank() }?.let(::modelName), name?.takeIf { it.isNotBlank() }).joinToString(" ")

    /** A long press on [view] copies [text] to the clipboard. */
    @JvmStatic
    fun attachCopyOnLongClick(view: View, text: String) {
        view.setOnLongClickListener { v ->
            val clipboard = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Odoo record", text))
            Toast.makeText(v.context, "Copied: $text", Toast.LENGTH_SHORT).show()
            true
        }
    }

    /** Lets a row copy its record label; a blank label leaves the row as it is. */
    @JvmStatic
    fun decorate(view: View, label: String) {
        if (label.isNotBlank()) attachCopyOnLongClick(view, label)
    }

    @JvmStatic
    fun bindLabel(view: View, label: String) = decorate(view, label)
}
