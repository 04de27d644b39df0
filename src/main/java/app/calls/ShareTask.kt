package app.calls

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import app.handover.HandoverViews
import app.capture.model.IdNameRecord
import app.odoo.sync.CtxRecord
import app.ui3.TextStyle2
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import kotlin.jvm.internal.Ref
import overlay.ViewFactory

/**
 * One Runnable covering several steps, picked by kind: 0 reads recent calls and posts kind 1 to
 * the UI handler; 1 adds one option per call; 2 fills the handover column. The share preview
 * (built by no caller yet) stands in ShareTask2.
 */
class ShareTask(
    val data: Any?,
    val input: Any?,
    val context: Context,
    val target: Any?,
    val holder: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Same fields with context and input swapped in the argument order.
     */
    constructor(data: Any?, context: Context, input: Any?, target: Any?, holder: Any?, kind: Int) :
        this(data, input, context, target, holder, kind)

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
                    CallLogSource(applicationContext, 0.toByte()).getRecentCalls(System.currentTimeMillis() - 1209600000L, 30)
                }.getOrDefault(emptyList())
                // Filter first, then drop repeats by normalized number so one number written two
                // ways shows once, keeping the first row, then cap at six.
                val recent = sessions.filter { it.hasNumber() }.distinctBy { PhoneNumbers.normalizeNumber(it.number) }.take(6)
                ui.post(ShareTask(recent, list, applicationContext, edit, other, 1))
            }
            1 -> {
                val recent = data as List<CallLogRow>
                val group: ViewGroup = input as FlowLayout
                val edit = target as EditText
                val other = holder as EditText
                for (row in recent) {
                    // A blank name falls back to the formatted number.
                    val label = row.cachedName.ifBlank { PhoneNumbers.formatNumber(row.number) }
                    group.addView(ThemedViews.createRadioOption(context, label, false, ActionRunnable2(edit, row, other, 3)))
                }
            }
            2 -> {
                val col = data as LinearLayout
                val colors = target as ThemeColors
                val textColor = colors.textColor
                val record = holder as CtxRecord
                val margin = 4
                // The result is applied only while the column is still tagged "handover".
                if (col.tag == "handover") {
                    // Clear earlier contents so a repeated result does not stack rows.
                    col.removeAllViews()
                    val result = input as Result<*>
                    val exceptionOrNull = result.exceptionOrNull()
                    val applicationContext = context
                    if (exceptionOrNull == null) {
                        val members = result.getOrNull() as List<IdNameRecord>
                        if (members.isEmpty()) {
                            col.addView(ViewFactory.createTextWithEllipsis(applicationContext, "Odoo shows no other user for this company.", TextStyle2.Footnote, textColor, 0))
                        } else {
                            col.addView(ViewFactory.createTextWithEllipsis(applicationContext, "HAND OVER TO", TextStyle2.CaptionStrong, textColor, 0))
                            val assignee = record.assignees.firstOrNull() ?: ""
                            if (!assignee.isBlank()) {
                                col.addView(
                                    ViewFactory.createTextWithEllipsis(applicationContext, "Now with $assignee.", TextStyle2.Caption, textColor, 0),
                                    ViewFactory.createLayoutParams(context = applicationContext)
                                )
                            }
                            val userList = FlowLayout(applicationContext, 8, 1)
                            val tx2 = ViewFactory.createTextWithEllipsis(applicationContext, "", TextStyle2.Footnote, textColor, 0)
                            // 8 is View.GONE: the note starts hidden.
                            tx2.visibility = 8
                            val selection = Ref.ObjectRef<Int?>()
                            val taskCopy = Ref.BooleanRef()
                            // Starts true to match the "Yes" button label; the same flag goes to
                            // renderChips and the click listener.
                            taskCopy.element = true
                            HandoverViews.renderChips(userList, members, selection, applicationContext, Ref.BooleanRef(), tx2, colors, record, taskCopy)
                            col.addView(userList, ViewFactory.createLayoutParams(context = applicationContext, margin = margin))
                            val button = ViewFactory.createButtonWithDefaults(applicationContext, "Move activities: Yes", false, { Unit }, 12)
                            button.setOnClickListener(ActionClickListener(taskCopy, 3, button))
                            col.addView(button, ViewFactory.createLayoutParams(-2, -2, applicationContext, 6))
                            col.addView(tx2, ViewFactory.createLayoutParams(context = applicationContext, margin = margin))
                        }
                    } else {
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
        }
    }
}
