/*
 * Acts as a one-argument callback whose argument type and effect depend on which constructor built
 * it. Mode 0 stores received search rows on a SearchPage and restarts its remote search coroutine.
 * Mode 1 maps an invitation answer to an attendee method and calls it through the repository's
 * client. Mode 2 rebuilds a TagSearchView's suggestion list and drops responses whose sequence
 * number is no longer current. partnerId and text mean different things in each mode, and invoke
 * returns Unit when it completes.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.activity3.ActivityRepository
import app.activity3.CalendarEvent
import app.menu.ModelRecord
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.util.DesignSettings
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.rpc.OdooJson
import units.DisplayUnits
import app.ui3.ButtonAccessibilityDelegate
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.Density
import app.ui3.ThemedViews

/**
 * Result callback: starts a search, answers a meeting invitation or fills the tag suggestion list.
 */
class ResultBinder : (Any?) -> Any {

    /**
     * 0 for a search page, 1 for an invitation answer, 2 for tag suggestions.
     */
    val mode: Int
    val target: Any
    /**
     * Passed to SearchCoroutine in mode 0, the attendee's partner id in mode 1, and the request's
     * sequence number in mode 2.
     */
    val partnerId: Int
    /**
     * The search query in modes 0 and 2, the answer string in mode 1.
     */
    val text: String

    /** Answers a meeting invitation for the given partner. */
    constructor(target: CalendarEvent, s: String, eid: Int) {
        this.mode = 1
        this.target = target
        this.text = s
        this.partnerId = eid
    }

    /** Launches the search for the received results. */
    constructor(target: SearchPage, h: Int, q: String) {
        this.mode = 0
        this.target = target
        this.partnerId = h
        this.text = q
    }

    /**
     * Builds the tag suggestion callback; gen is compared with the field's searchSeq when the
     * response arrives.
     */
    constructor(gen: Int, field: TagSearchView, q: String) {
        mode = 2
        partnerId = gen
        target = field
        text = q
    }

    // Row density from the preferences, cached in DisplayPrefs.
    private fun rowDensity(): Density {
        // Uses the cached density if set; otherwise reads the "density" preference, defaulting to
        // "compact", falls back to COMPACT for an unknown key and caches the choice.
        return DesignSettings.density ?: run {
            val key = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
            (Density.values().firstOrNull { it.key == key } ?: Density.COMPACT)
                .also { DesignSettings.density = it }
        }
    }

    override fun invoke(p: Any?): Any {
        when (mode) {
            0 -> {

                val c = target as SearchPage

                val h = partnerId

                val q = text

                // Throws if the argument is not a List.
                val result = p as List<*>

                // The first rows wait in odooResults; a newer batch or the final result cancels this.
                @Suppress("UNCHECKED_CAST")
                c.odooResults = result as List<ModelRecord>
                // Cancelling first keeps at most one remote search job per page started from here.
                c.remoteSearchJob?.cancel()
                // The new job runs in the host's scope, so it ends with that scope.
                c.remoteSearchJob = c.host.scope.launch { SearchCoroutine(q, c, h).runFirstRows() }

                Unit

            }
            1 -> {

                val c = target as CalendarEvent

                val answer = text

                val partner = partnerId

                val result = p as ActivityRepository

                val eventId = c.id

                // An unknown answer throws VALIDATION before any server call.
                val method = when (answer) {

                    "accepted" -> "do_accept"
                    "declined" -> "do_decline"
                    "tentative" -> "do_tentative"

                    else -> throw ApiException(
                        "VALIDATION",
                        "Unknown answer."
                    )
                }

                // Looks up the single attendee row for this event and partner, limit 1; if none
                // exists, the NOT_FOUND error is thrown.
                val myAttendee = result.client.searchRead(
                    "calendar.attendee",
                    OdooJson.jsonArray(
                        OdooJson.jsonArray("event_id", "=", eventId),
                        OdooJson.jsonArray("partner_id", "=", partner)
                    ),
                    listOf("id"),
                    1
                ).optJSONObject(0)
                    ?: throw ApiException(
                        "NOT_FOUND",
                        "You are not an attendee of this meeting."
                    )

                // optInt gives 0 if the row has no id.
                val myId = myAttendee.optInt("id")

                // Calls the chosen method on the one attendee id, with empty keyword arguments.
                result.client.callKw(
                    "calendar.attendee",
                    method,
                    OdooJson.jsonArray(OdooJson.jsonArray(myId)),
                    JSONObject(),
                    true
                )

                Unit

            }
            else -> {

                @Suppress("UNCHECKED_CAST")
                val response = p as List<IdNameRecord>
                val fieldId = partnerId

                val textbox = target as TagSearchView
                val text = text

                // A response from an older request, whose gen differs from searchSeq, is dropped
                // without touching the view.
                if (fieldId == textbox.searchSeq) {

                    // The trimmed query is kept on the field and used below for the Create check
                    // and label.
                    textbox.query = text.trim()

                    val sel = textbox.selectedItems

                    // Removes already-selected records by recordId: responses with ids 4, 7 and 9,
                    // where 7 is selected, leave 4 and 9.
                    val filtered =
                        response.filter { candidate ->

                            sel.none {
                                it.recordId == candidate.recordId
                            }
                        }

                    // The old rows and panel background are cleared before every redraw, so
                    // nothing from the previous query remains.
                    textbox.inputRow.removeAllViews()

                    textbox.inputRow.background = null

                    // Offer "Create" only when no suggestion already has this exact name.
                    val showAdd =
                        textbox.onSelect != null &&
                                textbox.query.length >= 2 &&
                                filtered.none { it.recordName.equals(textbox.query, ignoreCase = true) }

                    // Three outcomes: suggestion rows, a Create row alone, or neither, which shows
                    // only a muted hint with no panel background.
                    if (filtered.isNotEmpty() || showAdd) {

                        // When only Create is offered, a "No match." line appears above it.
                        if (filtered.isEmpty()) {

                            textbox.inputRow.addView(

                                TextStyles.create(
                                    textbox.context,
                                    "No match.",
                                    TextStyle2.Footnote,
                                    textbox.theme.textMuted
                                ).apply {

                                    setPadding(
                                        ViewFactory.dp(textbox.context, 14),
                                        ViewFactory.dp(textbox.context, 6),
                                        0,
                                        ViewFactory.dp(textbox.context, 2)
                                    )
                                }
                            )
                        }

                        // The rounded surface and clipping are applied only when something is
                        // listed.
                        textbox.inputRow.background = ThemedViews.rounded(
                            textbox.context,
                            textbox.theme.surface,
                            6
                        )

                        ThemedViews.clipOutline(textbox.inputRow)

                        // A polite live region lets screen readers announce the changed list.
                        textbox.inputRow.setAccessibilityLiveRegion(
                            View.ACCESSIBILITY_LIVE_REGION_POLITE
                        )

                        Density.padAll(
                            textbox.inputRow,
                            textbox.context,
                            6
                        )

                        // Each row after the first is preceded by a one-pixel divider, inset at
                        // the start.
                        filtered.forEachIndexed { i, t ->

                            if (i > 0) {

                                textbox.inputRow.addView(

                                    View(textbox.context).apply {

                                        setBackgroundColor(
                                            textbox.theme.divider
                                        )
                                    },

                                    LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1
                                    ).apply {

                                        marginStart =
                                            DisplayUnits.toPx(
                                                textbox.context,
                                                1,
                                                14f
                                            ).toInt()
                                    }
                                )
                            }

                            val textView = TextStyles.create(
                                textbox.context,
                                t.recordName,
                                TextStyle2.Subhead,
                                textbox.theme.text
                            ).apply {

                                // Row height follows the density preference, so all rows match in
                                // height.
                                minHeight =
                                    ViewFactory.dp(
                                        textbox.context,
                                        rowDensity().rowHeightDp()
                                    )

                                gravity =
                                    Gravity.CENTER_VERTICAL

                                setPaddingRelative(
                                    ViewFactory.dp(
                                        textbox.context,
                                        14
                                    ),
                                    ViewFactory.dp(
                                        textbox.context,
                                        8
                                    ),
                                    ViewFactory.dp(
                                        textbox.context,
                                        14
                                    ),
                                    ViewFactory.dp(
                                        textbox.context,
                                        8
                                    )
                                )

                                background =
                                    ThemedViews.selectable(
                                        0,
                                        ThemedViews.pressedColor(
                                            textbox.theme
                                        ),
                                        0,
                                        textbox.context,
                                        0
                                    )

                                isClickable = true
                                isFocusable = true
                                t.recordName.let {
                                    contentDescription = it }

                                isFocusable = true

                                accessibilityDelegate =
                                    ButtonAccessibilityDelegate()

                                // Tapping a suggestion adds that record to the field.
                                setOnClickListener {

                                    textbox.addItem(t)
                                }
                            }

                            textbox.inputRow.addView(
                                textView
                            )
                        }

                        if (showAdd) {

                            val label = textbox.query

                            // The divider goes before Create only when something sits above it,
                            // including the "No match." line.
                            if (textbox.inputRow.childCount > 0) {

                                textbox.inputRow.addView(

                                    View(textbox.context).apply {

                                        setBackgroundColor(
                                            textbox.theme.divider
                                        )
                                    },

                                    LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1
                                    ).apply {

                                        marginStart =
                                            DisplayUnits.toPx(
                                                textbox.context,
                                                1,
                                                14f
                                            ).toInt()
                                    }
                                )
                            }

                            textbox.inputRow.addView(

                                TextStyles.create(
                                    textbox.context,
                                    "Create \"$label\"",
                                    TextStyle2.SubheadStrong,
                                    textbox.theme.accent
                                ).apply {

                                    minHeight =
                                        ViewFactory.dp(
                                            textbox.context,
                                            rowDensity().rowHeightDp()
                                        )

                                    gravity =
                                        Gravity.CENTER_VERTICAL

                                    setPaddingRelative(
                                        ViewFactory.dp(
                                            textbox.context,
                                            14
                                        ),
                                        ViewFactory.dp(
                                            textbox.context,
                                            8
                                        ),
                                        ViewFactory.dp(
                                            textbox.context,
                                            14
                                        ),
                                        ViewFactory.dp(
                                            textbox.context,
                                            8
                                        )
                                    )

                                    background =
                                        ThemedViews.selectable(
                                            0,
                                            ThemedViews.pressedColor(
                                                textbox.theme
                                            ),
                                            0,
                                            textbox.context,
                                            0
                                        )

                                    isClickable = true
                                    isFocusable = true
                                    val p = "Create "

                                    val m = " in "
                                    // The spoken label names both the new tag and the field, for
                                    // example "Create Urgent in Tags".
                                    contentDescription =
                                        p + label + m + textbox.spec.label
                                    isFocusable = true

                                    accessibilityDelegate =
                                        ButtonAccessibilityDelegate()

                                    setOnClickListener {

                                        // Creates the tag from the trimmed query captured when the
                                        // row was built.
                                        textbox.createTag(label)
                                    }
                                }
                            )
                        }
                    } else {

                        // Nothing to list and no Create row: only the hint is shown.
                        textbox.inputRow.addView(

                            TextStyles.create(
                                textbox.context,
                                "No match. Try a different word.",
                                TextStyle2.Footnote,
                                textbox.theme.textMuted
                            ).apply {

                                setPadding(0,
                                    DisplayUnits.toPx(textbox.context, 1, 6f).toInt(),
                                    0,
                                    DisplayUnits.toPx(textbox.context, 1, 4f).toInt())
                            }
                        )
                    }
                }

            }
        }

        return Unit

    }

}
