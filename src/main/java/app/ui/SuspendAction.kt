package app.ui

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.action.RefreshAction
import app.activity3.ActivityDraft
import app.activity3.OdooClientWrapper
import app.assist.state.CreateBatchRequest
import app.ui.SyncTask
import app.capture.model.OdooErrors
import app.capture.model.SessionCookies
import app.domain2.RecordSync
import app.ui3.SnackbarHelper
import app.ui3.Tone
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.media.TextAttachment

suspend fun activeHandler(
    this_: ActivityEditor,
    sess: OdooClientWrapper,
    d: RecordSync,
    plan: Pair<List<String>, org.json.JSONObject>,
    stateMachine: ActivityDraft,
    handler: FormWidget
) {
    // The sync runs on the IO dispatcher and returns a Result, so a failure arrives as a value
    // instead of a throw.
    val r = withContext(Dispatchers.IO, CalendarSyncTask(sess, d, plan, null, 0))
    // While loading is set, the result is dropped and d is left untouched.
    if (!this_.loading) {
        r.onSuccess { v -> d.applyResult(plan, v) }
        if (r.exceptionOrNull() != null) {
            // Put the plan's entries back in front of whatever was queued meanwhile
            val u = d.items
            // Copy first, because clear() empties the same list. Afterwards the plan's entries
            // come first, followed by whatever was queued meanwhile.
            val replay = u.toList()
            u.clear()
            u.addAll(plan.entries)
            u.addAll(replay)
            d.dirty = false
        }
        // Runs after both success and failure, as long as loading is false.
        ActivityEditor.applyDefaults(d, stateMachine, handler)
    }
}

suspend fun findByEvent(
    hint: String?,
    this_: ActionLambda3,
    edit: CaptureFormPanel,
    data: Bitmap
) {
    // A given hint skips deriving the key from the bitmap.
    val key = hint
        ?: withContext(Dispatchers.Default, CreateBatchRequest(edit, data, null, 17))
    val body = withContext(Dispatchers.IO, OcrRecognizeSuspend(data, null, 1))
    // Recycled only after every read of data is finished. A failure to recycle is ignored.
    runCatching { data.recycle() }
    val change = when {
        // A null body still yields an attachment, with an empty key and a message for the user.
        body == null -> TextAttachment("", null, "The picture could not be stored. Try again.")
        else -> TextAttachment(key, body)
    }
    this_.invoke(change)
}

suspend fun getById(
    action: RefreshAction,
    this_: Navigator,
    ui: LinearLayout,
    toAlert: List<Pair<Long, String?>>,
    prev: SessionCookies
) {
    val result = withContext(Dispatchers.IO, SyncTask(toAlert, null, 27))
    // A failed widget refresh is ignored, so the move outcome is still reported.
    runCatching { LazyWidgetProvider.updateAll(this_.context.applicationContext) }
    action.run()
    val moved = result.getOrNull()
    when (moved) {
        null -> {
            // A null value counts as failure. With no exception, a plain RuntimeException supplies
            // the message.
            val cause = OdooErrors.describeText(result.exceptionOrNull() ?: RuntimeException())
            this_.setTitle("$cause Nothing may have changed; refresh to see.")
        }
        else -> {
            val undo = UiCallback(this_, action, prev, 24)
            // The snackbar needs a view that is still shown inside a FrameLayout root
            val view = if (ui.isAttachedToWindow && ui.rootView is FrameLayout) ui else null
            if (view != null) {
                SnackbarHelper.show3(view, "$moved activities moved.", Tone.Success, "Undo", undo)
            } else {
                // Without a usable view the count is still shown, but with no undo.
                this_.setTitle("$moved activities moved.")
            }
        }
    }
}
