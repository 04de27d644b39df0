/*
 * Runs four suspend jobs that do their blocking work on the IO dispatcher and then update state on
 * the caller's context. The jobs save a capture plan, build a draft from a captured bitmap,
 * refresh a lookup list, and search related records for a field editor. Each constructor fills
 * only its own lateinit fields. runSave needs the first constructor, and invoke and fetchLookup
 * need the second; a method whose fields were never set throws
 * UninitializedPropertyAccessException. runCapture and runSearch take all their inputs as
 * parameters.
 */
package app.ui

import android.graphics.Bitmap
import android.widget.LinearLayout
import androidx.emoji2.text.g_2
import app.tasks.ResultHandler
import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.feedback.OverlayHint
import app.feedback.SoundFeedback
import app.shortcut.FieldEditor
import app.lookup.OdooLookup
import app.sync.RefreshState
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import outbox.BgCleanup
import outbox.DraftData

/**
 * The panel's save, a capture's draft, the Today refresh and the picker's search. LaunchTask builds
 * the picker's search: its two containers, the typed text, the editor and its many-value flag, run
 * by [invoke] through [runPicker].
 */
class ActionCoroutine {
    private lateinit var host: CaptureFormPanel
    private lateinit var plan: CapturePlan
    private lateinit var handler: ResultHandler
    private lateinit var cleanup: BgCleanup
    private var hintEnabled = false
    private lateinit var left: LinearLayout
    private lateinit var right: LinearLayout
    private lateinit var text: String
    private lateinit var editor: FieldEditor
    private var expanded = false

    constructor(
        host: CaptureFormPanel,
        plan: CapturePlan,
        handler: ResultHandler,
        cleanup: BgCleanup,
        hintEnabled: Boolean,
    ) {
        this.host = host
        this.plan = plan
        this.handler = handler
        this.cleanup = cleanup
        this.hintEnabled = hintEnabled
    }

    constructor(left: LinearLayout, right: LinearLayout, text: String, editor: FieldEditor, expanded: Boolean) {
        this.left = left
        this.right = right
        this.text = text
        this.editor = editor
        this.expanded = expanded
    }

    private val dispatcher = Dispatchers.IO

    suspend fun runSave(scope: CoroutineScope) {
        // A non-null draft takes the branch that closes the panel; null leaves the panel open and
        // rebuilds it from the same plan.
        val draft = withContext(dispatcher) { handler.handlePlan(plan, cleanup) }
        when {
            draft != null -> {
                // Each feedback call is wrapped on its own, so a failure in the hint or the sound
                // still lets the panel close.
                runCatching {
                    OverlayHint.showOverlayHint(
                        host.themedContext,
                        if (hintEnabled) "Saved. Open the next chat and tap Find Records" else "Saved. Sending to Odoo.",
                    )
                }
                runCatching { SoundFeedback.onTapFeedback(host.views.root, host.context) }
                host.close()
            }
            else -> {
                // The plan is dropped from the pending map, and the outbox is flagged as changed
                // only when that entry existed and was counted.
                val pending = host.outbox.pendingPlans.remove(plan.planId)
                if (pending != null && pending.counted) {
                    host.outbox.changed = true
                }
                // Interaction state and the saving flag are cleared before the panel is rebuilt.
                host.interaction.reset()
                host.saving = false
                host.rebuildPanel(plan)
            }
        }
    }

    suspend fun runCapture(
        scope: CoroutineScope,
        onResult: ((DraftData) -> Unit)?,
        source: g_2,
        bitmap: Bitmap,
        replace: Boolean,
        name: String,
        previous: DraftData,
    ) {
        val result = withContext(dispatcher) { DraftData.fromCapture(source, bitmap, replace, name, previous) }
        onResult?.invoke(result)
    }

    suspend fun runSearch(
        scope: CoroutineScope,
        query: String,
        onChanged: () -> Unit,
        userInitiated: Boolean,
        host: PageHost,
    ) {
        // The id is read before and after the refresh, so a change in the resolved entry is
        // noticed even when the refresh returns no result.
        val before = OdooLookup.store().resolve(query)?.id
        val result = withContext(dispatcher) { OdooLookup.refresh(query, userInitiated) }
        // Cleared as soon as the refresh returns, before the cache is inspected.
        RefreshState.running.set(false)
        val id = OdooLookup.store().resolve(query)?.id

        // A query that still resolves to nothing is marked stale, and one that resolves is
        // unmarked. For example, an entry that was 5 and now resolves to null is marked stale and
        // calls onChanged here and again below, because 5 differs from null.
        when {
            id == null -> {
                RefreshState.stale.add(query)
                onChanged()
            }
            else -> RefreshState.stale.remove(query)
        }
        // Errors are shown only for user-started refreshes; background refreshes stay silent.
        if (result?.error != null && userInitiated) {
            host.showMessage("Could not refresh: " + result.error + ". Showing the last list.")
        }
        // A changed cache entry or a fresh list means the widgets need to redraw.
        if (before != id || result != null && !result.unchanged) {
            runCatching {
                LazyWidgetProvider.refresh(host.context().applicationContext)
            }
            onChanged()
        }
    }

    /**
     * Reads the fields set by the second constructor.
     */
    suspend fun invoke() = coroutineScope { runPicker(this, editor, text, left, expanded, right) }

    suspend fun runPicker(
        scope: CoroutineScope,
        editor: FieldEditor,
        text: String,
        left: LinearLayout,
        expanded: Boolean,
        right: LinearLayout,
    ) {
        // Any lookup failure but a cancellation leaves the options empty, and the results area is still redrawn.
        val result = runCatching { withContext(dispatcher) { fetchLookup(query = text) } }
        // Cancellation is rethrown because runCatching would otherwise swallow it and the
        // coroutine would keep running.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        editor.options = result.getOrDefault(emptyList())
        FieldEditor.renderSearchResults(left, right, text, editor, expanded)
    }

    /** The editor's related records whose name matches [query]. */
    private fun fetchLookup(query: String): List<IdNameRecord> = FieldEditor.searchRecords(query, editor.relationModel)
}
