package app.capture.actions

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.capture.model.AccessResult
import app.capture.model.ActionType
import app.capture.model.OdooModels
import app.ui.SearchPage
import com.synoria.capture.service.OverlayService

/** The text the sheet was opened for and what this Odoo lets the user create ([access]: null while still checking). */
class ActionState(val text: String, val access: AccessResult?)

/**
 * The selected-text sheet's actions: which rows a text gets (one per capture type of OdooModels,
 * then a note on an existing record and Find Records) and what a row does when tapped.
 */
object ActionHelper {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** The suggestion kind of each capture type the sheet offers to create. */
    private val createKinds = mapOf(
        "lead" to SuggestionKind.NEW_LEAD, "contact" to SuggestionKind.NEW_CONTACT,
        "applicant" to SuggestionKind.NEW_APPLICANT, "task" to SuggestionKind.NEW_TASK,
        "ticket" to SuggestionKind.NEW_TICKET, "activity" to SuggestionKind.NEW_FOLLOW_UP,
        "todo" to SuggestionKind.NEW_TODO, "meeting" to SuggestionKind.NEW_MEETING,
    )

    fun buildActionState(ctx: Context, text: String, access: AccessResult?): ActionState = ActionState(text, access)

    /**
     * One row per capture type, in OdooModels' order; a type [ActionState.access] reports as not
     * available stays in the list, greyed, with the reason as its hint.
     */
    fun buildItems(state: ActionState): ArrayList<ActionItem> {
        val items = ArrayList<ActionItem>()
        for (model in OdooModels.allModels()) {
            val kind = createKinds[model.id] ?: continue
            if (model.kind != ActionType.CREATE) continue
            items += item(state, kind, "New " + model.label.lowercase(), SuggestionGroup.CREATE, model.id)
        }
        items += item(state, SuggestionKind.ADD_NOTE, "Add a note to a record", SuggestionGroup.EXISTING, "note")
        items += ActionItem(SuggestionKind.FIND, "Find Records", SuggestionGroup.EXISTING, null)
        return items
    }

    fun toActionItems(state: ActionState): ArrayList<ActionItem> = buildItems(state)

    private fun item(state: ActionState, kind: SuggestionKind, label: String, group: SuggestionGroup, typeId: String): ActionItem {
        val availability = state.access?.accessMap?.get(typeId)
        val available = availability?.available ?: true
        return ActionItem(kind, label, group, typeId, if (available) "" else availability?.reason ?: "Not available in this Odoo", available)
    }

    @JvmStatic
    fun showMessage(ctx: Context, text: String) {
        mainHandler.post { Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_LONG).show() }
    }
}

/** The same object under the name the sheet's callers use for building rows. */
typealias ActionItemFactory = ActionHelper

/** Runs a tapped row: Find Records opens the search with the text, every other row the capture form of its type. */
object ActionLauncher {
    @JvmField val mainHandler = ActionHelper.mainHandler

    fun launch(ctx: Context, item: ActionItem, text: String, source: String) {
        if (!OverlayService.isRunning()) ctx.startForegroundService(Intent(ctx, OverlayService::class.java))
        OverlayService.send {
            if (item.actionId == SuggestionKind.FIND) it.showScreen(SearchPage(text))
            else it.showShared(text, null, source, item.typeId)
        }
    }
}

/** A row tapped in the overlay's action sheet (kind 1): launched for [text] as selected text. */
class ItemHandler(val kind: Int, val ctx: Context, val text: String) : (ActionItem) -> Unit {
    override fun invoke(item: ActionItem) {
        ActionLauncher.launch(ctx, item, text, "Selected text")
    }
}
