package app.calls

import android.content.Context
import android.widget.Toast
import app.action.ContactViews
import app.action.EmptyResult
import app.action.TextValue
import app.dispatch.AppServices
import app.rules.Language
import app.rules.ReplyTemplate
import app.ui.Navigator
import app.ui3.LabeledEditField

/**
 * The quick-reply kinds of [ActionTask], moved here unchanged so the call screens do not wait for
 * the rest of it: 18 saves the reply being edited on a CallsScreen; any other kind sends a reply
 * template as a text and marks it used.
 */
class ReplyActions(
    val subject: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        18 -> {
            val helper = subject as CallsScreen
            val nameField = first as LabeledEditField
            val fields = second as Map<Language, LabeledEditField>
            val navigator = third as Navigator
            var replyError: String? = null
            val store = AppServices.replyStore()
            val editingId = helper.primary as String?
            val nameText = nameField.edit.text.toString()
            val textFields = fields.mapValues { it.value.edit.text.toString() }
            // Validation, the count limit and the save run under the store's lock so two saves see
            // the same list.
            synchronized(store) {
                val replyName = nameText.trim()
                when {
                    replyName.isEmpty() -> replyError = "Give the reply a short name."
                    replyName.length > 60 -> replyError = "The name is too long (at most 60 letters)."
                    else -> {
                        val bodies = textFields.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }
                        if (bodies.isEmpty()) replyError = "Write the reply text in at least one language."
                        else if (bodies.values.any { it.length > 1500 }) replyError = "A reply can have at most 1500 letters."
                        else {
                            val replies = store.getTemplates()
                            // The 60-reply limit only applies when no id is being edited.
                            if ((editingId == null || editingId.isEmpty()) && replies.size >= 60) {
                                replyError = "You have 60 replies already. Delete one first."
                            } else {
                                // Keep the given id, otherwise mint a fresh one.
                                val id = editingId.orEmpty().ifEmpty {
                                    "t" + java.lang.Long.toString(System.currentTimeMillis(), 36) + (replies.size + 1)
                                }
                                // Keep how often a reply was used and when.
                                val existing = replies.find { it.id == id }
                                val entry = ReplyTemplate(id, replyName, bodies, existing?.uses ?: 0, existing?.lastUsedAt ?: 0L, false)
                                // Replaces the entry in place to keep the order, otherwise appends
                                // it.
                                store.saveTemplates(ArrayList(if (existing != null) replies.map { if (it.id == id) entry else it } else replies + entry))
                            }
                        }
                    }
                }
            }
            // Every error, including ones about the text, is shown on the name field.
            if (replyError != null) { nameField.error = replyError; navigator.setTitle(replyError!!) } else { navigator.setTitle("Saved"); navigator.back() }
            Unit
        }
        else -> {
            val template = subject as ReplyTemplate
            val context = first as Context
            val target = third as String
            val body = second as String
            // Marked as used before sending, whatever the send result.
            AppServices.replyStore().recordUse(template.id)
            when (val result = ContactViews.sendText(8, context, target, body)) {
                is TextValue -> Toast.makeText(context, result.value, Toast.LENGTH_SHORT).show()
                EmptyResult.INSTANCE -> Unit
            }
            Unit
        }
    }
}
