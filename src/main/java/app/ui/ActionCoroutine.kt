package app.ui

import android.widget.LinearLayout
import app.tasks.ResultHandler
import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.shortcut.FieldEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import outbox.BgCleanup

/**
 * The save, capture and search bodies (runSave, runCapture, runSearch), which nothing calls, are in
 * ActionCoroutine2: the panel members and lookup classes they use exist nowhere. LaunchTask builds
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

    suspend fun invoke() = coroutineScope { runPicker(this, editor, text, left, expanded, right) }

    suspend fun runPicker(
        scope: CoroutineScope,
        editor: FieldEditor,
        text: String,
        left: LinearLayout,
        expanded: Boolean,
        right: LinearLayout,
    ) {
        // Any lookup failure leaves the options empty, and the results area is still redrawn.
        val result = runCatching { withContext(dispatcher) { fetchLookup(query = text) } }
        editor.options = result.getOrDefault(emptyList())
        FieldEditor.renderSearchResults(left, right, text, editor, expanded)
    }

    /** The editor's related records whose name matches [query]. */
    private fun fetchLookup(query: String): List<IdNameRecord> = FieldEditor.searchRecords(query, editor.relationModel)
}
