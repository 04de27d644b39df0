package app.calls

import android.net.Uri
import app.capture.model.ApiException
import outbox.ErrorClassifier
import outbox.ErrorKind
import app.odoo.sync.OdooCaptureFields
import app.odoo.sync.RecordKind
import app.odoo.sync.RecordSearcher
import app.media.AttachVault
import app.media.FolderEntry
import app.media.ShareMode
import app.form.PlanCache
import app.form.SettingsData
import app.ui.IntegrationsPage
import com.synoria.capture.service.OverlayService
import java.util.concurrent.CopyOnWriteArrayList

// Runs one of several small actions, picked by [kind], on [target] and [argument].
// The phone-call kinds 1, 4, 7, 8, 10, 12 and 13 stand in CallActions, and 11 in ActivityListTask.
// Kinds no caller builds (3, 5, 6, 9, 18-20, 24-28 and the e-mail toggle) stand in ActionDispatcher4,
// 14 (MatchPanel) in ActionDispatcher3 and 21 (ActivityForm) in ActivityFormAction.
class ActionDispatcher(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Each branch casts target and argument to the types it expects, and a mismatch throws
        // ClassCastException. Most branches return Unit, and the rest return a value the caller
        // uses.
        when (kind) {
            15 -> { val sheet = target as PlanCache; val pick = argument as (SettingsData) -> Unit
                val listeners = sheet.listeners as CopyOnWriteArrayList<(SettingsData) -> Unit>
                listeners.remove(pick); return Unit }
            22 -> { val mode = target as ShareMode; val nav = argument as IntegrationsPage
                AttachVault.editor().putString("share_mode", mode.name); nav.refresh(); return Unit }
            23 -> { val folder = target as FolderEntry; val nav = argument as IntegrationsPage
                val vault = AttachVault.folders()
                // The saved grant is removed before the release, so the folder leaves the list
                // even if the release throws.
                vault.registry.removeGrant(folder.uri)
                try {
                    vault.resolver.releasePersistableUriPermission(Uri.parse(folder.uri), 1)
                } catch (e: Exception) {
                    // a failed release is ignored
                }
                nav.host.showMessage("Access to ${folder.label} removed"); nav.refresh(); return Unit }
            0 -> {
                val kind = target as RecordKind; val scope = argument as ItemCollector
                // This and kind 16 differ only in the draft callback that receives the selected
                // record.
                return OdooCaptureFields.selectRecord(kind, scope.gateway.session.profile, ActivityDraft(0, scope) as (String) -> Set<String>?)
            }
            16 -> {
                val kind = target as RecordKind; val searcher = argument as RecordSearcher
                return OdooCaptureFields.selectRecord(kind, searcher.session.session.profile, ActivityDraft(11, searcher) as (String) -> Set<String>?)
            }
            17 -> { val searcher = target as RecordSearcher; val logins = argument as List<Int>
                val found = try {
                    searcher.session.session.read("res.users", logins, listOf("name"))
                } catch (th: ApiException) {
                    // Retryable errors are checked first, then "LOCKED", then the general
                    // classifier. Only NEEDS_USER is swallowed and yields a null user list. Every
                    // other kind is rethrown to the caller.
                    val kind = when { th.retryable -> ErrorKind.RETRY_LATER; th.code == "LOCKED" -> ErrorKind.NEEDS_LOGIN; else -> ErrorClassifier.classifyCode(th.code) }
                    if (kind != ErrorKind.NEEDS_USER) throw th
                    null
                }
                return Pair("users", found) }
            2 -> {
                val call = argument as InCallModel
                val overlay = OverlayService.instance
                if (overlay != null) {
                    // A missing number is formatted as an empty string.
                    val number = call.number ?: ""
                    val summary = "Phone: ${PhoneNumbers.formatNumber(number)}\nCall: ${call.direction.label()}\nSource: phone call"
                    val handle = TaskRunnable(overlay, overlay.applicationContext, summary, 14); Thread(handle).start()
                }
                return Unit
            }
        }
        return Unit
    }
}
