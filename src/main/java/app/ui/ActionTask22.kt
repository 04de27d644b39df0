package app.ui

import accounts.AccountState
import actions.Callback
import actions.CoroutineAction
import actions.DelayedAction
import actions.EmptyScreen
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.provider.Settings
import android.widget.EditText
import android.widget.FrameLayout
import overlay.CaptureDraft
import com.synoria.capture.google.TasksConsentActivity
import com.synoria.capture.ui.OdooLoginActivity
import drafts.DraftResult
import editors.Navigator2
import editors.NavigatorRef
import app.ui.RuleEditor
import app.rules.RuleValidator
import entries.ActivityEntry
import app.menu.FilterMode
import app.tasks2.GTaskList
import helpers.FieldLookup
import app.util.QuickCreateMenus
import helpers.ShareInbox
import helpers.StageLoader
import helpers.StoredValues
import items.SessionItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import notes.Snippet
import org.json.JSONObject
import app.capture.model.OdooModels
import app.capture.model.OdooAddress
import rules.Debouncer
import app.rules.Finding
import app.rules.Fix
import rules.RuleJson
import rules.RuleStore
import schema.SchemaCache
import session.ActiveSession
import app.form.AppSettings
import app.odoo.sync.StageOption
import app.feedback.CheckmarkView
import app.ui3.LabeledEditField
import app.ui3.SettingsRow
import java.time.Instant
import kotlin.jvm.internal.Ref

/**
 * ActionTask2's kinds that nothing builds (5, 8, 15, 16, 18-20, 24 and 25),
 * moved here as they were; several of their names exist nowhere yet.
 */
class ActionTask22(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?
) : () -> Unit {

    /**
     * Argument order differs from the primary constructor: the setup screen becomes receiver and
     * payload stays payload.
     */
    constructor(payload: Any?, setup: SetupScreen, kind: Int) : this(setup, kind, payload)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            5 -> {
                val host = receiver as CaptureFormPanel
                val result = payload as DraftResult?
                val draft = result?.value as CaptureDraft?
                val company = (draft?.fields?.get("_co") as String?)?.toIntOrNull()
                host.companyPicker.startCapture(company ?: 0)

                // For a new capture (no draft), the order is a recent share as "note", then the
                // pending capture's type, then the active session's first item type, then the
                // first enabled default. A draft always keeps its own type.
                val type = run {
                    if (result == null) {
                        // Shared content is only considered for ten minutes after it arrived.
                        val shared = ShareInbox.pending
                        var typeId: String? =
                            if ((if (shared == null || System.currentTimeMillis() - ShareInbox.receivedAt > 600000L) null else shared) != null
                                && AppSettings.prefs().preferences.getBoolean("sh_flow", true)
                            ) "note" else null
                        if (typeId == null) {
                            typeId = host.pendingCapture?.typeId
                        }
                        if (typeId != null) {
                            val known = if (host.isAllowed(typeId) && OdooModels.allModels().any { it.id == typeId }) typeId else null
                            if (known != null) {
                                return@run OdooModels.findModel(known)
                            }
                        }
                    }
                    if (result == null && host.linkedRecord?.model == null) {
                        // Any failure reading the session falls through to the default choice
                        // instead of aborting.
                        val sessionType = runCatching {
                            val session = ActiveSession.current
                            if (session != null && session.state().active) {
                                (session.items().firstOrNull() as SessionItem?)?.typeId
                            } else null
                        }.getOrNull()
                        if (sessionType != null && host.isAllowed(sessionType)) {
                            // An id that OdooModels cannot resolve is ignored here rather than
                            // thrown.
                            val sessionRecordType = runCatching { OdooModels.findModel(sessionType) }.getOrNull()
                            if (sessionRecordType != null) {
                                return@run sessionRecordType
                            }
                        }
                    }
                    val options = TypeOptions.build(
                        OdooModels.allModels(),
                        host.typeFilter,
                        host::isAllowed,
                        null,
                        null,
                        !host.profile.serverUrl.isBlank()
                    )
                    // The option map is refreshed before choosing, so it is current even when the
                    // draft's type wins.
                    host.optionsById = options.associateBy { it.id }
                    val typeId = if (result == null) {
                        // The last used type is only offered when no capture is pending.
                        val allowLast = host.pendingCapture == null
                        val lastType = StoredValues.get("lastType")
                        val linked = host.linkedRecord?.model
                        val suggested: Collection<String> = host.profile.suggested
                        val enabledIds = options.filter { it.enabled }.map { it.id }.toSet()
                        // The first enabled id wins, in this order: linked model, last type,
                        // suggested ids, "lead". If none is enabled, the first enabled option is
                        // used, and "lead" is the last resort even when disabled.
                        listOfNotNull(
                            linked,
                            if (allowLast && lastType.isNotEmpty()) lastType else null,
                            *suggested.toTypedArray(),
                            "lead"
                        ).firstOrNull { it in enabledIds }
                            ?: options.firstOrNull { it.enabled }?.id
                            ?: "lead"
                    } else {
                        (result.value as CaptureDraft).type
                    }
                    OdooModels.findModel(typeId)
                }
                host.showItem(type)
            }
            8 -> {
                val pages = payload as ArrayList<*>
                val host = receiver as CaptureFormPanel
                host.navigateTo(ShortcutRepoPage(pages))
            }
            15 -> {
                val array = receiver as GoogleSyncHolder
                val status = payload as AccountState
                val permit = status.account
                if (permit != null) {
                    // Nothing is launched when no account was chosen.
                    array.screen.host.scope().launch(block = CoroutineAction(array, permit, null, 13))
                }
            }
            16 -> {
                val array = receiver as GoogleSyncHolder
                val google = payload as GTaskList
                val config = array.config()
                config.listId = google.id
                array.taskLists = null
                val attach = array.screen.listener ?: return
                attach.onChange()
            }
            18 -> {
                val array = receiver as RuleEditor
                val applied = payload as ArrayList<*>
                val ruleEngine = array.store as FormatStore
                val catalog = array.checker as RuleValidator
                val merged = LinkedHashMap<String, Any?>()
                val touchedKeys = HashSet<String>()
                // Fixes are taken in findings() order, so for each key the earliest fix wins, and
                // all kept changes are applied in one call.
                for (finding in catalog.findings()) {
                    val fix = (finding as Finding).fix ?: continue
                    val changes = fix.changes
                    // A fix touching a key already changed by an earlier fix is skipped.
                    if (changes.keys.any { touchedKeys.contains(it) }) continue
                    merged.putAll(changes)
                    touchedKeys.addAll(changes.keys)
                }
                ruleEngine.apply(merged)
                // The count comes from the payload list: 1 gives "fix", 3 gives "fixes".
                array.showResult(
                    "Applied " + applied.size + " formatting fix" + (if (applied.size > 1) "es" else "") + "."
                )
            }
            19 -> {
                val array = receiver as RuleEditor
                val fix = payload as Fix
                (array.store as FormatStore).apply(fix.changes)
                array.showResult("Applied: " + fix.label + ".")
            }
            20 -> {
                val array = receiver as RuleEditor
                val finding = payload as Finding
                val catalog = array.checker as RuleValidator
                (catalog.ignored as LinkedHashSet<String>).add(finding.id)
                array.status = "Ignored."
                array.refresh()
            }
            24 -> {
                val array = receiver as SetupGuidePage
                val context = payload as RawRecord
                val schema = SchemaCache.current()
                val model = context.model
                val collection = FieldLookup.fieldsOf(model, schema)
                // Only fields this model has in the cached schema are kept; converting to a set
                // keeps their order and drops duplicates.
                val nodes = collection.map { it.name }.toSet()
                val part = ArrayList<String>()
                for (str2 in context.fields) {
                    if (nodes.contains(str2)) {
                        part.add(str2)
                    }
                }
                val top = part.toSet()
                if (top.isEmpty()) {
                    array.host().showMessage("This Odoo has none of those fields.")
                } else if (array.update(Callback(context, 28, top))) {
                    array.model = model
                    array.host().showMessage("Set: ".plus(context.label))
                    array.refresh()
                }
            }
            25 -> {
                val array = receiver as SmartRulesPanel
                val area = payload as EditText
                val allRules = (array.store as RuleStore).rules()
                val instant = Instant.now()
                val jSONObject = JSONObject()
                // The export carries a format tag, version 1 and an ISO-8601 UTC timestamp, with
                // the rules under "rules".
                jSONObject.put("format", "osa.smartRules")
                jSONObject.put("v", 1)
                jSONObject.put("exportedAt", instant.toString())
                jSONObject.put("rules", RuleJson.toJson(allRules))
                val pretty = jSONObject.toString(2)
                area.setText(pretty)
                // If the clipboard service is unavailable, copying is skipped but the text area
                // still holds the export.
                val clip = array.context().getSystemService("clipboard") as? ClipboardManager
                clip?.setPrimaryClip(ClipData.newPlainText("Smart rules", pretty))
                val copiedFeedback = array.statusView
                if (copiedFeedback != null) {
                    copiedFeedback.setText(
                        allRules.size.toString() + " rule" + (if (allRules.size != 1) "s" else "") + " copied."
                    )
                }
            }
        }
    }
}
