package app.ui

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.action.RefreshAction
import app.assist.state.CreateBatchRequest
import app.ui.SyncTask
import app.capture.model.OdooErrors
import app.capture.model.SessionCookies
import app.ui3.SnackbarHelper
import app.ui3.Tone
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.media.TextAttachment

/*
 * SuspendAction.kt's picture read (findByEvent) and overdue move (getById), moved here as they
 * were so the activity editor's onchange (activeHandler) does not wait for their names
 * (CreateBatchRequest, SyncTask's list form, UiCallback exist nowhere yet).
 */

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
