/*
 * A Runnable whose kind field picks one of four jobs, and whose untyped fields are cast to
 * different types in each branch. Kind 0 reads recent calls and then posts a kind 1 task to the
 * given handler, and kind 1 adds one radio option per call to a flow layout. Kind 2 rebuilds a
 * handover column from a Result holding a user list. Any other kind prepares a shared-content
 * preview: it renders the first PDF page when no bitmap was given, waits for the overlay service
 * and posts the handoff to the main looper. That last branch blocks in Thread.sleep.
 */
package app.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import app.handover.HandoverViews
import app.attachment.SharedContent as Plan
import app.ui.ShareTask as ShareHandoff
import app.capture.model.IdNameRecord
import app.odoo.sync.CtxRecord
import app.ui3.TextStyle2
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.ShareReceiverActivity
import kotlin.jvm.internal.Ref
import overlay.ViewFactory
import java.io.File

class ShareTask(
    val data: Any?,
    val input: Any?,
    val context: Context,
    val target: Any?,
    val holder: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Takes context before input and forwards both to the primary constructor in its own order, so
     * either argument order builds the same task.
     */
    constructor(data: Any?, context: Context, input: Any?, target: Any?, holder: Any?, kind: Int) :
        this(data, input, context, target, holder, kind)

    /**
     * A field cast that does not match the kind throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val ui = data as Handler
                val applicationContext = context
                val list = input as FlowLayout
                val edit = target as EditText
                val other = holder as EditText
                // Calls of the last 14 days, at most 30
                val sessions = runCatching {
                    // runCatching turns any failure of the call-log read into an empty list, so
                    // kind 1 still runs and just adds nothing.
                    CallLogSource(applicationContext, 0.toByte()).getRecentCalls(System.currentTimeMillis() - 1209600000L, 30)
                }.getOrDefault(emptyList())
                // distinctBy keeps the first row for each normalized number, so two calls with the
                // same number written differently give one option, and at most six options are
                // built.
                val recent = sessions.filter { it.hasNumber() }.distinctBy { PhoneNumbers.normalizeNumber(it.number) }.take(6)
                // The view work runs as kind 1 on the handler, with the same two EditTexts passed
                // along.
                ui.post(ShareTask(recent, list, applicationContext, edit, other, 1))
            }
            1 -> {
                val recent = data as List<CallLogRow>
                val group: ViewGroup = input as FlowLayout
                val edit = target as EditText
                val other = holder as EditText
                for (row in recent) {
                    // A blank cached name falls back to the formatted number.
                    val label = row.cachedName.ifBlank { PhoneNumbers.formatNumber(row.number) }
                    // Every option starts unchecked, and its kind 3 ActionRunnable2 gets both
                    // EditTexts and the row.
                    group.addView(ThemedViews.createRadioOption(context, label, false, ActionRunnable2(edit, row, other, 3)))
                }
            }
            2 -> {
                val col = data as LinearLayout
                val colors = target as ThemeColors
                val textColor = colors.textColor
                val record = holder as CtxRecord
                val margin = 4
                // Any other tag leaves the column untouched and drops the result.
                if (col.tag == "handover") {
                    col.removeAllViews()
                    val result = input as Result<*>
                    val exceptionOrNull = result.exceptionOrNull()
                    val applicationContext = context
                    if (exceptionOrNull == null) {
                        // Unchecked cast, so a list of another element type only fails when an
                        // element is used.
                        val members = result.getOrNull() as List<IdNameRecord>
                        if (members.isEmpty()) {
                            col.addView(ViewFactory.createTextWithEllipsis(applicationContext, "Odoo shows no other user for this company.", TextStyle2.Footnote, textColor, 0))
                        } else {
                            col.addView(ViewFactory.createTextWithEllipsis(applicationContext, "HAND OVER TO", TextStyle2.CaptionStrong, textColor, 0))
                            // With no assignees the empty default makes the blank check below skip
                            // the "Now with" line.
                            val assignee = record.assignees.firstOrNull() ?: ""
                            if (!assignee.isBlank()) {
                                col.addView(
                                    ViewFactory.createTextWithEllipsis(applicationContext, "Now with $assignee.", TextStyle2.Caption, textColor, 0),
                                    ViewFactory.createLayoutParams(context = applicationContext)
                                )
                            }
                            val userList = FlowLayout(applicationContext, 8, 1)
                            // This footnote starts as View.GONE, is handed to renderChips and is
                            // added under the button.
                            val tx2 = ViewFactory.createTextWithEllipsis(applicationContext, "", TextStyle2.Footnote, textColor, 0)
                            tx2.visibility = 8
                            // The selection and a fresh BooleanRef are state shared with
                            // renderChips.
                            val selection = Ref.ObjectRef<Int?>()
                            val taskCopy = Ref.BooleanRef()
                            // Starts true to match the "Yes" button label; the same flag goes to
                            // renderChips and the click listener.
                            taskCopy.element = true
                            HandoverViews.renderChips(userList, members, selection, applicationContext, Ref.BooleanRef(), tx2, colors, record, taskCopy)
                            col.addView(userList, ViewFactory.createLayoutParams(context = applicationContext, margin = margin))
                            // The no-op click lambda is replaced on the next line by an
                            // ActionClickListener that works on taskCopy and this button.
                            val button = ViewFactory.createButtonWithDefaults(applicationContext, "Move activities: Yes", false, { Unit }, 12)
                            button.setOnClickListener(ActionClickListener(taskCopy, 3, button))
                            // -2, -2 is wrap_content in both directions.
                            col.addView(button, ViewFactory.createLayoutParams(-2, -2, applicationContext, 6))
                            col.addView(tx2, ViewFactory.createLayoutParams(context = applicationContext, margin = margin))
                        }
                    } else {
                        // The error text is the error message shortened by clipNote, shown in the
                        // theme's error color.
                        col.addView(
                            ViewFactory.createTextWithEllipsis(
                                applicationContext,
                                "Could not read the users: " + HandoverViews.clipNote(HandoverViews.errorMessage(exceptionOrNull)),
                                TextStyle2.Footnote,
                                colors.errorColor,
                                0
                            )
                        )
                    }
                }
            }
            else -> {
                val bmp = data as Bitmap?
                val activity = context as ShareReceiverActivity
                val plan = input as Plan
                val url = target as String
                val desc = holder as String
                val bitmapRef = Ref.ObjectRef<Any?>()
                // The ref may later hold a rendered page, while the original bmp is also passed to
                // the handoff unchanged.
                bitmapRef.element = bmp
                val pendingSource = Ref.ObjectRef<String?>()
                pendingSource.element = activity.pendingSource
                if (bitmapRef.element == null) {
                    val content = plan.pdf?.bytes
                    if (content != null) {
                        // Render the first page of the shared PDF as a preview
                        val file = File(activity.cacheDir, "r5d_cv_" + System.nanoTime() + ".pdf")
                        val rendered: Bitmap? = try {
                            file.writeBytes(content)
                            // The bytes go to a file because PdfRenderer reads from a file
                            // descriptor, and the use blocks close the page, renderer and
                            // descriptor even on failure.
                            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                                PdfRenderer(descriptor).use { renderer ->
                                    if (renderer.pageCount < 1) {
                                        null
                                    } else {
                                        renderer.openPage(0).use { page ->
                                            val scale = 1400f / page.width.coerceAtLeast(1)
                                            val height = (page.height * scale).toInt().coerceIn(1, 2400)
                                            // Example for a 600x1200 page: scale ≈ 2.333 gives a
                                            // scaled height of 2800, so the height is capped at
                                            // 2400 and the width becomes 2400/2800 × 1400 = 1200,
                                            // keeping the aspect ratio. A 600x800 page gives
                                            // 1400x1866.
                                            val width = if (page.height * scale > 2400f) {
                                                (2400f / (page.height * scale) * page.width * scale).toInt().coerceAtLeast(1)
                                            } else {
                                                1400
                                            }
                                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                            // Fills the bitmap with opaque white before rendering,
                                            // so transparent page areas show white.
                                            Canvas(bitmap).drawColor(-1)
                                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                            bitmap
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A failed render only means no preview, and the share goes on with a
                            // null bitmap.
                            null
                        } catch (e: OutOfMemoryError) {
                            // A too-large bitmap is handled like any other failure.
                            null
                        } finally {
                            // The temp file is removed whether or not rendering worked, and a
                            // failed delete is ignored.
                            runCatching { file.delete() }
                        }
                        bitmapRef.element = rendered
                        if (rendered != null) {
                            // Only a successful render sets the source, re-reading the activity's
                            // value and otherwise using "applicant" for applicant plans.
                            pendingSource.element = activity.pendingSource ?: if (plan.isApplicant) "applicant" else null
                        }
                    }
                }
                // Wait up to about three seconds for the overlay service
                var attempts = 0
                // Polls at most 30 times at 100 ms, then goes on even if the service is still
                // missing.
                while (OverlayService.instance == null && attempts < 30) {
                    Thread.sleep(100L)
                    attempts++
                }
                val handler = Handler(Looper.getMainLooper())
                // The handoff runs on the main thread with the pendingSource ref from above.
                handler.post(ShareHandoff(bmp, bitmapRef, plan, url, desc, pendingSource, activity))
            }
        }
    }
}
