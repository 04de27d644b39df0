package app.records

import app.capture.model.OdooClient
import app.core.OdooActions
import org.json.JSONObject

/**
 * Posts [text] as a note on [model] #[recordId] through [actions]' client, notifying partner
 * [partnerId] (0 = none).
 */
open class PostNoteCall(
    val text: String,
    val actions: OdooActions,
    val partnerId: Int,
    val model: String,
    val recordId: Int,
) : () -> ActionResult {
    val client: OdooClient get() = actions.first as OdooClient

    override fun invoke(): ActionResult {
        post(recordId)
        return ActionResult(true, "Note added.")
    }

    fun post(id: Int): Int = client.postNote(id, model, text, listOfNotNull(partnerId.takeIf { it > 0 }))
}

/** [PostNoteCall] for a record not made yet: it is first created under [name]. */
class PostNamedNoteCall(
    text: String,
    actions: OdooActions,
    partnerId: Int,
    model: String,
    recordId: Int,
    val name: String,
) : PostNoteCall(text, actions, partnerId, model, recordId) {
    override fun invoke(): ActionResult {
        post(if (recordId > 0) recordId else client.create(model, JSONObject().put("name", name)))
        return ActionResult(true, "Note added to \"$name\".")
    }
}
