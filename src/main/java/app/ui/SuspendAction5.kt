package app.ui

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.action.RefreshAction
import app.ui.ScreenTextRead as CreateBatchRequest
import app.ui.OverdueMove as SyncTask
import app.capture.model.OdooErrors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import schedule.Step
import app.ui3.SnackbarHelper
import app.ui3.Tone
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.media.TextAttachment

/*
 * SuspendAction.kt's picture read (findByEvent: CreateBatchRequest 17 is ScreenTextRead) and
 * overdue move (getById: SyncTask 27 is OverdueMove, UiCallback 24 its Undo), kept apart from the
 * activity editor's onchange (activeHandler).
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
    @Suppress("UNCHECKED_CAST")
    val body = withContext(Dispatchers.IO, OcrRecognizeSuspend(data, null, 1) as suspend CoroutineScope.() -> ByteArray?)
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
    toAlert: List<Step>,
    prev: Map<Int, LocalDate>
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
