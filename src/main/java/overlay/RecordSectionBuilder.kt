/*
 * Fills a tab container from the Result a worker reported: mode 0 lists history entries with their
 * attachments, timestamps and note and message buttons, and any other mode builds a stage strip
 * with a two-tap confirm, stage requirements, probability, outcome buttons and a priority row.
 * Both branches first compare the container's tag with their tab, then clear it and rebuild
 * everything from nothing. Taps are handed to action objects such as ActionRunner,
 * RecordActionTask, StageTapHandler, ActivityTask and ContextPanelView.populateChoices, each bound
 * to the presenter and record. The stage confirm state lives in a Ref shared with StageTapHandler,
 * so a first tap is remembered until the second.
 */
package overlay

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.calls.FlowLayout
import app.capture.model.OdooErrors
import app.odoo.model.Formatter
import app.odoo.model.OutcomeAction
import app.odoo.model.OutcomeKind
import app.odoo.sync.ActivityKind
import app.odoo.sync.CtxRecord
import app.odoo.sync.HistoryLine
import app.odoo.sync.RecordKind
import app.odoo.sync.StageChoices
import app.ui.ActionRunner
import app.ui3.CategoryTabStrip
import app.ui3.TextStyle2
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.jvm.internal.Ref
import overlay.ViewFactory.createButtonWithDefaults
import overlay.ViewFactory.createLayoutParams
import overlay.ViewFactory.createTextWithEllipsis

/**
 * The History (mode 0) and Stages (any other mode) panes a record's action tabs swap in, built from
 * the result their worker reported. A result that arrives after the tab was left is dropped.
 */
class RecordSectionBuilder(
    private val container: LinearLayout,
    private val context: Context,
    private val presenter: ContextPanelView,
    private val record: CtxRecord,
    private val mode: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // mode is fixed per instance, so one builder only ever fills one kind of tab; any value
        // other than 0 selects the Stages branch.
        when (mode) {
            0 -> {
                // In mode 0 the value must be a Result; its success value is read as the history
                // list and its failure as the error to describe.
                val result = value as Result<*>
                // Only build it if still on the History tab
                if (container.tag != "history") return
                // Clearing happens only after the tag check, so a late result for a tab the user
                // has left cannot wipe the tab now shown; everything below is rebuilt from nothing
                // on each call.
                container.removeAllViews()
                val theme = presenter.theme
                container.addView(
                    createTextWithEllipsis(
                        context,
                        "HISTORY",
                        TextStyle2.CaptionStrong,
                        theme.primary
                    )
                )
                // A successful result whose value is null or not a List yields null here, which
                // orEmpty() below turns into the empty-history message rather than a crash.
                val lines = result.getOrNull() as? List<HistoryLine>
                val error = result.exceptionOrNull()
                if (error == null) {
                    // The empty message takes the place of entries, but the note and message
                    // buttons still follow, so a record with no history can still get its first
                    // entry.
                    if (lines.orEmpty().isEmpty()) {
                        container.addView(
                            createTextWithEllipsis(
                                context,
                                "Nothing in the history yet.",
                                TextStyle2.Footnote,
                                theme.primary
                            ),
                            createLayoutParams(context = context, top = 2)
                        )
                    }
                    // Entries are drawn in list order: the text, then one button per attachment,
                    // then a caption saying who and when.
                    lines.orEmpty().forEach { line ->
                        // Stage lines take an accent color per record kind; other lines stay in the
                        // muted body color.
                        val color = if (line.kind == ActivityKind.STAGE) {
                            // Colors are chosen by the enum's ordinal, so reordering RecordKind
                            // changes which color a kind gets; ordinals 0 and 8 share one color
                            // and any ordinal past 8 throws.
                            when (record.kind.ordinal) {
                                0, 8 -> 0xFF8E8E93.toInt()
                                1 -> 0xFF007AFF.toInt()
                                2 -> 0xFFAF52DE.toInt()
                                3 -> 0xFFFF9500.toInt()
                                4 -> 0xFF30B0C7.toInt()
                                5 -> 0xFF34C759.toInt()
                                6 -> 0xFFFF3B30.toInt()
                                7 -> 0xFF5856D6.toInt()
                                else -> throw NoWhenBranchMatchedException()
                            }
                        } else theme.muted
                        // Up to 8 lines of the entry text are shown before the ellipsis, so long
                        // notes are cut rather than stretching the pane.
                        container.addView(
                            createTextWithEllipsis(
                                context,
                                line.text,
                                TextStyle2.Footnote,
                                color,
                                maxLines = 8
                            ),
                            createLayoutParams(context = context, top = 4)
                        )
                        // One button per attachment, with its size when known.
                        line.files.forEach { attachment ->
                            container.addView(
                                createButtonWithDefaults(
                                    context,
                                    "\uD83D\uDCCE ${attachment.name}" +
                                            if (attachment.formatSize().isEmpty()) ""
                                            else " (${attachment.formatSize()})",
                                    action = ActionRunner(
                                        presenter,
                                        23,
                                        attachment
                                    )
                                ),
                                createLayoutParams(context = context, top = 4)
                            )
                        }
                        // Odoo dates are UTC with a space before the time. Shown relative while
                        // recent, as the day after 30 days, with the exact time kept as well.
                        val now = System.currentTimeMillis()
                        // Only the first 19 characters, the date and time to the second, are
                        // parsed; the space becomes 'T' so LocalDateTime.parse accepts it, and a
                        // string that still fails gives null instead of throwing.
                        val millis = runCatching {
                            LocalDateTime.parse(line.date.take(19).replace(' ', 'T'))
                                .toInstant(ZoneOffset.UTC).toEpochMilli()
                        }.getOrNull()
                        // Worked example: an entry 7,200 seconds old gives "2 h ago", one 200,000
                        // seconds old gives "2 days ago", and from 2,592,000 seconds (30 days) on,
                        // the first 10 characters (the date part) are shown. A date in the future
                        // makes seconds negative, which is under 60 and reads "just now"; an
                        // unparsable date leaves this empty.
                        val relative = if (millis != null) {
                            val seconds = (now - millis) / 1000
                            when {
                                seconds < 60L -> "just now"
                                seconds < 3600L -> "${seconds / 60} min ago"
                                seconds < 86400L -> "${seconds / 3600} h ago"
                                seconds >= 2592000L -> line.date.take(10)
                                else -> "${seconds / 86400} days ago"
                            }
                        } else ""
                        // The exact time comes from Formatter in the presenter's zone; an empty
                        // string becomes null so it drops out of the joined caption.
                        val exact = Formatter.parseDateTime(line.date, presenter.zone)
                            .takeIf { it.isNotEmpty() }
                        // Null and blank parts are removed before joining, so an entry with a name
                        // and a relative time but no exact time reads as just those two around " ·
                        // " with no stray separator; if all three are missing, no caption row is
                        // added.
                        val parts = listOf(
                            line.who,
                            relative,
                            exact
                        ).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
                        if (parts.isNotEmpty()) {
                            container.addView(
                                createTextWithEllipsis(
                                    context,
                                    parts,
                                    TextStyle2.Caption,
                                    theme.primary
                                ),
                                createLayoutParams(context = context)
                            )
                        }
                    }
                    // Buttons to log a note or send a message on the record.
                    container.addView(
                        FlowLayout(context, 6, 1).apply {
                            // Both buttons hand the record to RecordActionTask with different
                            // action codes; they are built inside apply so the row goes into the
                            // container as one view below the last entry.
                            addView(
                                createButtonWithDefaults(
                                    context,
                                    "Log note…",
                                    action = RecordActionTask(
                                        presenter,
                                        record,
                                        5
                                    )
                                )
                            )
                            addView(
                                createButtonWithDefaults(
                                    context,
                                    "Send message…",
                                    action = RecordActionTask(
                                        presenter,
                                        record,
                                        6
                                    )
                                )
                            )
                        },
                        createLayoutParams(context = context, top = 8)
                    )
                } else {
                    // On failure only the header and this message are shown, with no entries and
                    // no note buttons; the detail text comes from OdooErrors.describeText for the
                    // thrown error.
                    container.addView(
                        createTextWithEllipsis(
                            context,
                            "Could not read the history. ${OdooErrors.describeText(error)}",
                            TextStyle2.Footnote,
                            theme.error
                        )
                    )
                }
            }

            else -> {
                // Only build if still on the stage tab.
                val result = value as Result<*>
                // The same guard as the History branch, checked against the "stages" tag before
                // anything is cleared.
                if (container.tag != "stages") return
                container.removeAllViews()
                val theme = presenter.theme
                val stages = result.getOrNull() as? StageChoices
                val error = result.exceptionOrNull()
                // Errors return early here, and the next check returns on a null value or an empty
                // option list, so from the "MOVE TO" header on, stages is non-null with at least
                // one option.
                if (error != null) {
                    container.addView(
                        createTextWithEllipsis(
                            context,
                            "Could not read the stages. ${OdooErrors.describeText(error)}",
                            TextStyle2.Footnote,
                            theme.error
                        )
                    )
                    return
                }
                // options falls back to an empty list when stages is null, so the single check
                // below covers both a null value and a record with no stage choices.
                val options = stages?.options.orEmpty()

                if (stages == null || options.isEmpty()) {
                    container.addView(
                        createTextWithEllipsis(
                            context,
                            "Odoo gave no other stage for this record. Open it in Odoo to change the stage.",
                            TextStyle2.Footnote,
                            theme.primary
                        )
                    )
                    return
                }
                container.addView(
                    createTextWithEllipsis(
                        context,
                        "MOVE TO",
                        TextStyle2.CaptionStrong,
                        theme.primary
                    )
                )
                // armedStage holds the id of the stage tapped once and is shared by reference with
                // StageTapHandler, so the strip's callback remembers a first tap between calls; it
                // starts null, so no stage is armed after a rebuild.
                val armedStage = Ref.ObjectRef<Int?>()
                // confirmLine stays hidden until StageTapHandler shows the arming or moving text;
                // it is added below the strip so those messages appear under it.
                val confirmLine = createTextWithEllipsis(
                    context,
                    "",
                    TextStyle2.Footnote,
                    theme.primary
                ).apply { visibility = View.GONE }
                // Stages render as a tab strip; tapping one moves the record there after a confirm tap.
                // Opened on this record's current stage.
                val current = options.indexOfFirst { it.current }.coerceAtLeast(0)
                // When no option is flagged current, indexOfFirst returns -1 and coerceAtLeast
                // turns it into 0, so the strip opens on the first stage. Names are passed in
                // option order, matching the stages.options list that StageTapHandler indexes with
                // the tapped position.
                container.addView(
                    CategoryTabStrip(
                        context,
                        ArrayList(options.map { it.name }),
                        current,
                        StageTapHandler(stages, armedStage, confirmLine, presenter, record)
                    ), createLayoutParams(context = context, top = 4)
                )
                container.addView(confirmLine, createLayoutParams(context = context, top = 4))
                // Stages that state requirements list them under the strip.
                options
                    .filter { it.requirements.isNotBlank() }
                    .map { "${it.name}: ${it.requirements}" }
                    .ifEmpty { null }
                    ?.let {
                        // Each stage with non-blank requirements adds one line in the form name:
                        // requirements; ifEmpty(null) skips the view when none do, and text past 4
                        // lines is cut by the ellipsis.
                        container.addView(
                            createTextWithEllipsis(
                                context,
                                it.joinToString("\n"),
                                TextStyle2.Caption,
                                theme.primary,
                                maxLines = 4
                            ),
                            createLayoutParams(context = context, top = 2)
                        )
                    }
                // Win probability, where the record keeps one.
                stages.probability?.let {
                    // stages is known to be non-null here because of the early return above. The
                    // value is formatted with 0 decimals when whole and 2 otherwise, so a
                    // probability of 75.0 is formatted with no decimals and 62.5 with two.
                    container.addView(
                        createTextWithEllipsis(
                            context,
                            "Probability ${
                                Formatter.formatFloat(
                                    it,
                                    if (it % 1.0 == 0.0) 0 else 2
                                )
                            }%",
                            TextStyle2.Caption,
                            theme.primary
                        ),
                        createLayoutParams(context = context, top = 2)
                    )
                }
                // The ways out that aren't a stage, offered only for an open record.
                val outcomes = if (record.open) when (record.model) {
                    "crm.lead" -> listOf(
                        OutcomeAction(
                            OutcomeKind.WON,
                            "Mark won",
                            destructive = false
                        ),
                        OutcomeAction(
                            OutcomeKind.LOST,
                            "Mark lost",
                            destructive = true
                        )
                    )

                    "hr.applicant" -> listOf(
                        OutcomeAction(
                            OutcomeKind.REFUSED,
                            "Refuse",
                            destructive = true
                        )
                    )

                    "project.task" -> listOf(
                        OutcomeAction(OutcomeKind.CANCELED, "Cancel task", destructive = false)
                    )

                    else -> emptyList()
                } else emptyList()
                // Outcome buttons exist only for open records of the three models listed; for any
                // other record, outcomes is empty and the whole section, header included, is left
                // out.
                if (outcomes.isNotEmpty()) {
                    container.addView(
                        createTextWithEllipsis(
                            context,
                            "OUTCOME",
                            TextStyle2.CaptionStrong,
                            theme.primary
                        ),
                        createLayoutParams(context = context, top = 10)
                    )
                    // The row is attached before populateChoices fills it, and outcomeLine is
                    // attached after the row, so its text appears below the buttons.
                    val outcomeRow = FlowLayout(context, 6, 1)
                    container.addView(outcomeRow, createLayoutParams(context = context, top = 4))
                    val outcomeLine = createTextWithEllipsis(
                        context,
                        "",
                        TextStyle2.Footnote,
                        theme.primary
                    ).apply { visibility = View.GONE }
                    // Each rebuild passes a new empty Ref, so no outcome state from an earlier
                    // build of this pane is carried over.
                    ContextPanelView.populateChoices(
                        outcomeRow,
                        context,
                        outcomeLine,
                        record,
                        outcomes,
                        presenter,
                        Ref.ObjectRef<OutcomeKind?>()
                    )
                    container.addView(outcomeLine, createLayoutParams(context = context, top = 4))
                }
                // Priority, settable from here instead of only by opening the record in Odoo.
                if (record.kind == RecordKind.LEAD || record.kind == RecordKind.APPLICANT ||
                    record.kind == RecordKind.TICKET || record.kind == RecordKind.TASK
                ) {
                    container.addView(
                        createTextWithEllipsis(
                            context,
                            "PRIORITY", TextStyle2.CaptionStrong, theme.primary
                        ), createLayoutParams(context = context, top = 10)
                    )
                    // Priority appears only for the four kinds tested above; records of other
                    // kinds end the pane after the outcome section.
                    val priorityRow = FlowLayout(context, 6, 1)
                    container.addView(priorityRow, createLayoutParams(context = context, top = 4))
                    // One confirmation line for the whole group (not one per button), so choosing a
                    // priority reports in a single place like the stage row above does.
                    val confirmStar = createTextWithEllipsis(
                        context,
                        "",
                        TextStyle2.Footnote,
                        theme.primary
                    ).apply { visibility = View.GONE }
                    // A task has only two levels, and its level above none shows three stars.
                    val levels = if (record.kind == RecordKind.TASK) listOf(0, 1) else listOf(0, 1, 2, 3)
                    // Example: a lead gets four buttons, None, ★, ★★ and ★★★; a task gets two,
                    // None and ★★★, because its single level above none is drawn as three stars.
                    // coerceIn keeps the star count between 0 and 3.
                    for (level in levels) {
                        val label = if (level == 0) "None" else {
                            "★".repeat(
                                (if (record.kind == RecordKind.TASK) 3 else level).coerceIn(0, 3)
                            )
                        }
                        // The current priority arrives as a string; a value that isn't an integer
                        // counts as 0, so None is shown selected. Each button passes its level to
                        // ActivityTask along with the shared confirmStar line.
                        priorityRow.addView(
                            createButtonWithDefaults(
                                context,
                                label,
                                selected = (stages.priority.toIntOrNull() ?: 0) == level,
                                action = ActivityTask(
                                    level,
                                    0,
                                    confirmStar,
                                    presenter,
                                    record
                                )
                            ).apply {
                                // Spell the meaning in the label, since a row of "★" reads as loud
                                // punctuation rather than a choice. Each kind names its levels its own way.
                                contentDescription = if (level == 0) "Priority none" else "Priority " +
                                        when (record.kind.ordinal) {
                                            // The spoken word is chosen by the kind's ordinal:
                                            // ordinals 1 to 3 each give their three levels
                                            // different words, ordinal 4 says "High" for any level
                                            // above none, and every other ordinal uses Low, Medium
                                            // and High.
                                            1 -> when (level) {
                                                1 -> "Medium"; 2 -> "High"; 3 -> "Very High"; else -> ""
                                            }

                                            2 -> when (level) {
                                                1 -> "Good"; 2 -> "Very Good"; 3 -> "Excellent"; else -> ""
                                            }

                                            3 -> when (level) {
                                                1 -> "Low"; 2 -> "High"; 3 -> "Urgent"; else -> ""
                                            }

                                            4 -> if (level > 0) "High" else ""

                                            else -> when (level) {
                                                1 -> "Low"; 2 -> "Medium"; 3 -> "High"; else -> ""
                                            }
                                        }
                            }
                        )
                    }
                    // Added after the row, so the single confirmation text appears under all the
                    // priority buttons.
                    container.addView(confirmStar, createLayoutParams(context = context, top = 4))
                }
            }
        }
    }

}
