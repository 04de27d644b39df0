/*
 * Turns errors and notes into short text, shows a status line in a panel and draws the colleague
 * chips. showStatus tags the panel with its kind, which HandoverAction reads to decide whether a
 * tap closes the panel. renderChips gives every chip a new HandoverStarter over the same Ref
 * objects, and the starters call it again each time a colleague is marked.
 */
package app.handover

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.FlowLayout
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.odoo.sync.CtxRecord
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.util.DesignSettings
import overlay.ViewFactory
import kotlin.jvm.internal.Ref

object HandoverViews {

    /**
     * Handler bound to the main looper, for posting work onto the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Prefers a non-blank ApiException message, then any non-blank message, else a fixed fallback,
     * so a null or blank message never reaches the UI.
     */
    fun errorMessage(e: Throwable): String =
        (e as? ApiException)?.message?.takeIf { it.isNotBlank() }
            ?: e.message?.takeIf { it.isNotBlank() }
            ?: "Odoo did not answer"

    /** First line only, at most 140 characters. */
    fun clipNote(value: String): String =
        value.lineSequence().firstOrNull().orEmpty().take(140)

    fun showStatus(
        context: Context,
        container: LinearLayout,
        kind: String,
        text: String,
        ok: Boolean?
    ) {
        val colors = DesignSettings.getThemeColorsFor(context)
        container.tag = kind // tells which panel is currently shown
        container.removeAllViews()
        container.visibility = View.VISIBLE
        // ok is three-way: true and false pick the success and failure colors, and null marks
        // progress.
        val color = when (ok) {
            true -> colors.positive
            false -> colors.negative
            null -> colors.neutral
        }
        container.addView(
            TextStyles.createStyledText(context, text, TextStyle2.Footnote, color).apply {
                // Long text is cut to four lines ending in an ellipsis.
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
            }
        )
        container.announceForAccessibility(text)
    }

    /**
     * Rolls out the names as buttons; the pending one asks for a second tap.
     */
    fun renderChips(
        container: FlowLayout,
        colleagues: List<IdNameRecord>,
        lastTag: Ref.ObjectRef<Int?>,
        context: Context,
        busy: Ref.BooleanRef,
        statusLabel: TextView,
        colors: ThemeColors,
        state: CtxRecord,
        flag: Ref.BooleanRef
    ) {
        // Old chips are dropped first, so an empty list leaves the container empty.
        container.removeAllViews()
        for (colleague in colleagues) {
            var nameText = colleague.recordName
            val pending = lastTag.element
            // Only the pending colleague gets the prefix and the selected look; with pending id 7,
            // Ann (id 7) shows as "Tap again: Ann".
            if (pending != null && pending == colleague.recordId) {
                nameText = "Tap again: " + nameText
            }
            val selected = lastTag.element
            container.addView(
                ViewFactory.createButtonWithDefaults(
                    context, nameText,
                    selected != null && selected == colleague.recordId,
                    HandoverStarter(
                        busy, lastTag, colleague, statusLabel, colors,
                        context, state, flag, container, colleagues
                    ),
                    8
                )
            )
        }
    }
}
