/*
 * Packs many small one-argument operations into one function object, so a single fixed string can
 * drive a callback. Some cases act on an overlay service, some return a changed copy of a
 * settings, company or workspace state, and most test whether an item's id equals the string.
 */
package app.calls

import app.company.CompanySelection
import app.media.MediaItem
import app.media.PendingAttachment
import app.media.UiHelpers
import app.velmelor.QueueEntry
import outbox.DraftData
import outbox.OutboxEntry
import app.form.SettingsData
import app.shortcut2.WorkspaceState
import app.ui.SearchPage
import com.synoria.capture.service.OverlayService

/** One-argument function whose behaviour is chosen by [switchId]; every case works with [argument]. */
class ActionLambda(
    @JvmField val argument: String,
    @JvmField val switchId: Int,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (switchId) {
        0 -> { (o as OverlayService).showShared(argument, null, "Phone call", "lead"); Unit }
        // Compares phone numbers by their last ten digits after dropping every non-digit, so "+1
        // (555) 123-4567" and "555-123-4567" both reduce to "5551234567" and match.
        1 -> { (o as String).filter { char -> char.isDigit() }.takeLast(10) == argument.filter { char -> char.isDigit() }.takeLast(10) }
        2 -> { val s = o as SettingsData; s.copy(apps = s.apps.copy(layout = argument)) }
        3 -> { (o as DraftData).id == argument }
        4 -> { (o as DraftData).id == argument }
        5 -> { (o as OutboxEntry).id == argument }
        // The query is cut to 300 characters, and the third flag is true only for a non-blank
        // argument.
        6 -> { (o as OverlayService).showScreen(SearchPage(argument.take(300), "", autoSearch = argument.isNotBlank())); Unit }
        7 -> { val s = o as CompanySelection; s.copy(bindings = s.bindings - argument) }
        // After the workspace is removed, the active id falls back to the first remaining
        // workspace, if one remains, when the removed one was active.
        8 -> { val state = o as WorkspaceState; state.copy(workspaces = state.workspaces.filter { it.id != argument }).let { next -> if (next.activeId == argument) next.workspaces.firstOrNull()?.let { first -> next.copy(activeId = first.id) } ?: next else next } }
        // Switching to an id that no workspace has leaves the state unchanged.
        9 -> { val state = o as WorkspaceState; if (state.workspaces.any { it.id == argument }) state.copy(activeId = argument) else state }
        10 -> { (o as MediaItem).id == argument }
        11 -> { (o as PendingAttachment).id == argument }
        12 -> { (o as QueueEntry).id == argument }
        else -> { val s = o as String; val t = UiHelpers.trimmedValue(s, "it", argument); s != t.lowercase() }
    }
}
