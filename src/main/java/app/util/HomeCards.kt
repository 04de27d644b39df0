/*
 * Builds the two optional home cards: a prompt that offers a morning digest notification, and a
 * one-line summary of the week's activity with a day streak. Each builder initialises AppServices,
 * checks preferences and stored stats, and returns null whenever its card should not appear, so
 * callers must handle a missing card. actionCard and infoCard are the entry points and only
 * forward to digestCard and progressCard.
 */
package app.util

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.action.SnoozeAction
import app.dispatch.AppServices
import app.activity2.DailyStats
import app.activity2.DigestKind
import app.activity2.ProgressLine
import app.calls.ActionTask
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.ui.HostActions
import app.ui.Navigator
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.Tone
import app.ui3.ToneLayout
import com.synoria.capture.R
import com.synoria.capture.assist.TextHelpers as TextJoin
import outbox.HistoryStore
import app.media.UiHelpers

object HomeCards {
    /** The home's action card: the digest prompt. */
    fun actionCard(host: Navigator, actions: HostActions): ToneLayout? = digestCard(host, actions)

    /** The home's info card: the week's progress. */
    fun infoCard(host: Navigator): LinearLayout? = progressCard(host)

    fun digestCard(host: Navigator, actions: HostActions): ToneLayout? {
        val context = host.context
        // AppServices is initialised before any store is read, because the checks below read its
        // stores.
        AppServices.init(context)
        val store = AppServices.settingsStore
        // The guards run in order, and the first one that fails hides the card: the home section
        // is off, there is no account key, the digest was already asked, a digest kind is already
        // enabled, or the snooze window is still open.
        if (!AppServices.recentsSettings.prefs.getBoolean("sh_today", true)) return null
        if (AppServices.accountKey().isEmpty()) return null
        val now = System.currentTimeMillis()
        if (store.prefs.getBoolean("n_digest_asked", false)) return null
        if (DigestKind.entries.any { store.isEnabled(it) }) return null
        // The snooze time is kept as a string of epoch milliseconds. A missing or unparsable value
        // becomes 0, which never blocks the card.
        val snoozedUntil = store.prefs.getString("n_prompt_snooze", "0")?.toLongOrNull() ?: 0L
        if (now < snoozedUntil) return null

        // The prompt is offered only when there is something to summarise: some activity this week
        // or saved history entries. An exception while loading history counts as no history.
        val hasSomethingToSummarise = DailyStats.weekTotal(AppServices.statsStore).any() ||
            runCatching { HistoryStore.instance.loadEntries().isNotEmpty() }.getOrDefault(false)
        if (!hasSomethingToSummarise) return null

        val colors = themeColorsFor(context)
        val card = ToneLayout(context, Tone.Accent, 0, 4)
        val head = AssistUtils.newGravityLayout(context, 0, 16)
        val icon = IconViewFactory.createIcon(context, R.drawable.ic_bell, colors.accent, 22)
        head.addView(icon, LinearLayout.LayoutParams(
            dpToPixels(context, 22), dpToPixels(context, 22)
        ).apply { marginEnd = dpToPixels(context, 10) })
        head.addView(TextStyles.createStyledText(context, "A quiet morning summary?", TextStyle2.Headline, colors.textPrimary))
        card.addView(head)
        card.addView(TextStyles.createStyledText(
            context,
            "Every morning at 9:00, one short notification such as \"3 follow-ups today, 1 overdue\". " +
                "Never at night, at most one or two a day, and you can stop it with one tap.",
            TextStyle2.Subhead, colors.textSecondary
        ), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dpToPixels(context, 6) })

        val row = LinearLayout(context).apply {
            setOrientation(LinearLayout.HORIZONTAL)
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(
            ButtonFactory.primaryLabelButton(context, "Yes, at 9:00", null, ActionTask(store, context, host, actions, 16)),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        row.addView(ButtonFactory.textButton(context, "Not now", null, SnoozeAction(store, actions, 0)))
        row.addView(ButtonFactory.textButton(context, "Never", null, SnoozeAction(store, actions, 1)))
        card.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dpToPixels(context, 10) })
        return card
    }

    fun progressCard(host: Navigator): LinearLayout? {
        val context = host.context
        AppServices.init(context)
        if (!AppServices.recentsSettings.prefs.getBoolean("sh_progress", true)) return null
        val week = DailyStats.weekTotal(AppServices.statsStore)
        val followUps = week.followUps
        val leads = week.leads
        val stats = AppServices.statsStore
        // The streak starts from today, or from yesterday when today has no activity yet, so an
        // unfinished day does not reset it. For example, activity on the last three days and none
        // today gives a streak of 3.
        var date = stats.today()
        if (!stats.statsFor(date).any()) {
            date = date.minusDays(1L)
        }
        // Count consecutive active days, looking back at most 400 days
        var streak = 0
        while (stats.statsFor(date).any() && streak < 400) {
            streak++
            date = date.minusDays(1L)
        }
        val replies = week.replies
        // With no activity this week, line stays null and no card is returned.
        val line = if (!week.any()) {
            null
        } else {
            val parts = ArrayList<String>()
            // Each count adds a phrase only when it is positive, pluralised unless the count is
            // exactly 1. The phrases are later joined with commas.
            if (leads > 0) {
                val plural = "lead" + "s"
                AssistUtils.addSuffixed(TextJoin.join(leads, " ", if (leads != 1) plural else "lead"), " captured", parts)
            }
            if (followUps > 0) {
                val plural = "follow-up" + "s"
                AssistUtils.addSuffixed(TextJoin.join(followUps, " ", if (followUps != 1) plural else "follow-up"), " done", parts)
            }
            if (replies > 0) {
                AssistUtils.addSuffixed(TextJoin.join(replies, " ", if (replies == 1) "reply" else "replies"), " copied", parts)
            }
            // Estimated minutes saved: 3 per lead, 1 per follow-up, half a minute per reply
            val minutes = Math.round(replies * 0.5 + (followUps * 1.0 + leads * 3.0)).toInt()
            // From 60 minutes up, the text splits hours and minutes, so 130 minutes reads "~2 h 10
            // min saved".
            val saved = if (minutes >= 60) {
                "~${minutes / 60} h ${minutes % 60} min saved"
            } else {
                AssistUtils.wrapNumber(minutes, "~", " min saved")
            }
            // The streak is shown only from three days up.
            val streakText = if (streak >= 3) UiHelpers.numberWithSuffix(streak, " days in a row") else null
            // The saved-time part is left out when the estimate rounds to 0.
            ProgressLine(
                headline = TextJoin.concat3(
                    "This week: ",
                    parts.joinToString(", "),
                    if (minutes > 0) TextJoin.concat(", ", saved) else ""
                ),
                streakText = streakText
            )
        }
        if (line == null) return null

        val text = line.headline
        val color = themeColorsFor(context).textSecondary
        val layout = AssistUtils.newVerticalLayout(context, 1)
        layout.setPaddingRelative(dpToPixels(context, 4), dpToPixels(context, 12), dpToPixels(context, 4), 0)
        // The whole line is clickable, and its click handler receives the built ProgressLine. The
        // content description tells the user they can tap to see how it is counted.
        layout.isClickable = true
        layout.addView(TextStyles.createStyledText(context, text, TextStyle2.Subhead, color))
        val streakLine = line.streakText
        if (streakLine != null) {
            val view = TextStyles.createStyledText(context, streakLine, TextStyle2.Caption, color)
            layout.addView(view, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPixels(context, 2) })
        }
        layout.setOnClickListener(ClickHandler(context, line))
        layout.contentDescription = text + ". Tap to see how it is counted."
        return layout
    }

}
