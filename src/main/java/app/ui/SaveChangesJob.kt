/*
 * Saves edited record fields off the main thread and then updates the edit screen on the calling
 * context. saveEdits runs on Dispatchers.IO inside runCatching, so success and failure both come
 * back as a Result. The shared busy flags g and h are reset and the overlay and Save button
 * restored before any outcome is shown. After that one or more rows are added to k: an error, a
 * no-change note, a conflict list with a "Save anyway" link, or the saved field labels with notes.
 */
package app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.calls.InterceptFrameLayout
import app.activity.saveEdits
import app.capture.model.ApiException
import app.capture.model.OdooErrors
import app.domain2.ApiClient
import app.domain2.RecordSync
import app.domain2.SaveResult
import app.util.themeColors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveChangesJob(
    g: Ref.BooleanRef,
    h: Ref.BooleanRef,
    i: InterceptFrameLayout,
    j: TextView,
    k: LinearLayout,
    l: EditRecordScreen,
    m: Context,
    n: FormWidget,
    o: ApiClient,
    p: RecordSync,
    q: Boolean,
    r: ScrollView,
    s: LinearLayout,
    t: Navigator
) {
    // Because runCatching catches the failure, the reset steps below run after a failed save as
    // well as a successful one.
    val result =
        withContext(Dispatchers.IO) { runCatching { saveEdits(o, p, q) } }
    // Both flags are cleared and the button is re-enabled with its original text so another save
    // can start.
    g.element = false
    h.element = false
    i.alpha = 1.0f
    j.isEnabled = true
    j.alpha = 1.0f
    j.text = "Save changes"
    val e1 = result.exceptionOrNull()
    val m1 = m
    if (e1 != null) {
        // An ApiException whose normalized code is "ACCESS_DENIED" gets the access-denied text;
        // any other ApiException uses its own code; a null message or any other exception falls
        // back to code "UNKNOWN".
        val r0 = e1 as? ApiException
        val s1 = if (r0 != null) {
            val i0 = (if (r0.normalizedCode() == "ACCESS_DENIED") {
                OdooErrors.accessDeniedMessage(r0.message ?: "")
            } else {
                OdooErrors.userMessage(r0.message, r0.code)
            })
            if (i0 == null) {
                OdooErrors.userMessage(e1.message, "UNKNOWN")
            } else {
                i0
            }
        } else {
            OdooErrors.userMessage(e1.message, "UNKNOWN")
        }
        k.addView(
            EditRecordScreen.buildResultRow(m1, s1, false)
        )
        // If the form gives a view for this error, the scroll is posted to the ScrollView so it
        // runs after the new row is laid out, and the function returns.
        val layout = n.buildView(s1)
        if (layout != null) {
            r.post(app.ui.ScrollToViewRunnable(r, layout, s, m1, 1))
            return
        }
    } else {
        // getOrThrow cannot throw here because no exception was captured.
        val f = result.getOrThrow() as SaveResult
        when (f.status) {
            app.domain2.SaveResult.Status.NO_CHANGES ->
                k.addView(
                    EditRecordScreen.buildResultRow(
                        m1,
                        "Nothing to save: Odoo already has these values.",
                        true
                    )
                )
            app.domain2.SaveResult.Status.CONFLICT -> {
                k.addView(
                    EditRecordScreen.buildResultRow(
                        m1,
                        "Somebody changed this record in Odoo after you opened it. Nothing was saved.",
                        false
                    )
                )
                // Each conflict adds one indented row; a conflict labelled "A" with key "x" and
                // help "y" reads:   A: you want "x", Odoo now has "y".
                for (c in f.conflicts) {
                    val a2 = c.label
                    val b1 = c.key
                    val help = c.help
                    k.addView(
                        ViewFactory.createTextDefaultColor(
                            m1,
                            "  $a2: you want \"$b1\", Odoo now has \"$help\".",
                            13.0f, themeColors.secondaryText
                        ).apply { ViewFactory.setMargins(this, m1, top = 4) }
                    )
                }
                // "Save anyway" is given the same flags, views, screen and navigator through
                // LeadSaveAction so it can run the save again.
                k.addView(
                    ViewFactory.createClickableText(
                        m1, "Save anyway", false,
                        LeadSaveAction(g, n, r, h, i, j, m1, k, t, l, s)
                    ).apply { ViewFactory.setMargins(this, m1, top = 8) })
            }
            // The form is refreshed first, then the saved names are joined with ", " through
            // their field labels, e.g. "Saved in Odoo: Phone, Email.".
            app.domain2.SaveResult.Status.SAVED -> {
                n.refresh()
                k.addView(
                    EditRecordScreen.buildResultRow(
                        m1, "Saved in Odoo: " + f.saved.joinToString(
                            ", ", transform = { p.labelFor(it) }) + ".", true
                    )
                )
                // Each note is cast to String and shown on its own smaller, muted row.
                for (note in f.notes) {
                    k.addView(
                        ViewFactory.createTextDefaultColor(
                            m1,
                            "  Note: " + (note as String),
                            12.0f, themeColors.mutedText
                        )
                    )
                }
            }
        }
    }
}
