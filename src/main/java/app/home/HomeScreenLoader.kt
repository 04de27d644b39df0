/*
 * Rebuilds the home screen inside `host.body` from one daily summary. Only the summary fetch is
 * moved to Dispatchers.IO. All view work runs back on the calling thread, so `load` must be called
 * from the thread that owns the views. Views are added in a fixed order: greeting, date and quick
 * actions, then the "Do first" rows or an error banner, an optional leads banner, the Highlights
 * cards and an "All insights" button. Clicks are handed to HomeAction, ActionRunner or
 * ActionClickListener with an id, so reactions live outside this class. At the end, the driver of
 * the host's scrim layout is asked to finish the refresh, if one is present.
 */
package app.home

import android.text.TextUtils
import android.widget.LinearLayout
import app.odoo.sync.DeadlineBucket
import app.calls.ActionClickListener
import app.companies.CompanyChips
import app.filter.CardData
import app.filter.CardState
import app.reminder.ActivityComparator
import app.ui.ActionRunner
import app.ui.loadDailySummary
import app.ui.ScreenPage
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.TitleCountRow
import com.synoria.capture.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import overlay.ViewFactory
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * `compact` is only passed on to loadDailySummary.
 */
class HomeScreenLoader(private val host: ScreenPage, private val compact: Boolean) {

    suspend fun load() {
        // withContext resumes on the caller's dispatcher afterwards, so the code below does not
        // run on IO. The `as HomeState` cast throws ClassCastException if the loader returns any
        // other type.
        val model = withContext(Dispatchers.IO) { loadDailySummary(host, compact) } as HomeState
        // Cleared as soon as the data has arrived, before any view is built.
        host.loading = false

        val ui = host.host
        val ctx = ui.context
        val c = DesignSettings.getThemeColorsFor(ctx)
        val muted = c.textSecondary
        val ink = c.textPrimary
        val accent = c.accent

        // Removing every child first makes each call rebuild the screen, rather than appending a
        // second copy below the old one.
        host.body.removeAllViews()

        // Greeting header
        val today = LocalDate.now()
        val hour = LocalTime.now().hour
        // Whole hours decide the greeting: 11:59 gives morning, 12:00 through 16:59 gives
        // afternoon, and 17:00 onward gives evening.
        val greeting = when {
            hour < 12 -> "Good morning"
            hour < 17 -> "Good afternoon"
            else -> "Good evening"
        }
        host.body.addView(
            ViewFactory.createTextWithEllipsis(ctx, greeting, TextStyle2.Title2, ink, 0),
            ViewFactory.createLayoutParams(0, 0, null, null, null, null, null, 0xFF)
        )

        // Locale.ENGLISH keeps the weekday and month names in English whatever the device
        // language. The pattern gives the full weekday, an unpadded day number and the full month
        // name.
        val dateText = today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH))
        host.body.addView(
            ViewFactory.createTextWithEllipsis(ctx, dateText, TextStyle2.Subhead, muted, 0),
            ViewFactory.createLayoutParams(0, 0, ctx, null, 12, null, null, 0xEB)
        )

        // Quick actions
        val quickRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Scan hands its click to ActionRunner with id 25, while Find uses HomeAction id 0, which
        // opens SearchPage.
        quickRow.addView(
            ButtonFactory.primaryLabelButton(ctx, "Scan", R.drawable.ic_scan, ActionRunner(ctx, 25, host)),
            ViewFactory.createLayoutParams(0, -2, ctx, null, null, null, 8, 0x38)
        )
        quickRow.addView(
            ButtonFactory.secondaryLabelButton(ctx, "Find", R.drawable.ic_search, HomeAction(host, 0)),
            ViewFactory.createLayoutParams(0, -2, null, null, null, null, null, 0x7C)
        )
        host.body.addView(
            quickRow,
            ViewFactory.createLayoutParams(0, 0, null, null, null, null, null, 0xFF)
        )
        // HomeAction id 1 starts a lead through the overlay service, or only sets a hint title
        // when that service has no instance or no bubble actions.
        host.body.addView(
            ButtonFactory.secondaryLabelButton(ctx, "New lead", R.drawable.ic_plus, HomeAction(host, 1)),
            ViewFactory.createLayoutParams(0, 0, ctx, 8, null, null, null, 0xF3)
        )

        val summary = model.summary
        if (summary != null) {
            val leads = summary.leads
            // List concatenation puts the overdue items first and then today's tasks, each in
            // their given order. The header counts the full list, not only the rows shown.
            val actions = summary.overdue + summary.todayTasks

            // "Do first" section
            host.body.addView(
                TitleCountRow.buildTitleCountRow(ctx, "Do first", actions.size, accent),
                ViewFactory.createLayoutParams(0, 0, ctx, 20, 6, null, null, 0xE3)
            )

            if (actions.isEmpty()) {
                host.body.addView(
                    ToneBanner(ctx, Tone.Success, "Nothing is overdue or due today", "Enjoy the day.", 0x30),
                    ViewFactory.createLayoutParams(0, 0, null, null, null, null, null, 0xFF)
                )
            }

            // At most six rows are drawn. For example, nine actions give six cards plus a "Show
            // all 9" button below them.
            for (item in actions.take(6)) {
                val rowCtx = host.host.context
                val colors = DesignSettings.getThemeColorsFor(rowCtx)
                // Overdue rows use the accent colour for both the card border and the subtitle
                // text.
                val isOverdue = item.bucket == DeadlineBucket.OVERDUE
                val dueText = item.dueDate

                val itemCard = LinearLayout(rowCtx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = ThemedViews.createDefaultRoundedDrawable(
                        rowCtx,
                        colors.cardBackground,
                        6,
                        if (isOverdue) colors.accent else colors.border,
                        16
                    )
                    setPaddingRelative(
                        DesignSettings.dpToPixels(rowCtx, 14),
                        DesignSettings.dpToPixels(rowCtx, 10),
                        DesignSettings.dpToPixels(rowCtx, 14),
                        DesignSettings.dpToPixels(rowCtx, 10)
                    )
                    minimumHeight = DesignSettings.dpToPixels(rowCtx, 56)
                    isClickable = true
                    isFocusable = true
                    // Clicks pass the item to ActionClickListener with id 23.
                    setOnClickListener(ActionClickListener(host, 23, item))
                    contentDescription = "${item.title}. $dueText. Opens in Odoo."
                }

                itemCard.addView(
                    TextStyles.createStyledText(
                        rowCtx,
                        item.title,
                        TextStyle2.SubheadStrong,
                        colors.textPrimary
                    ).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }
                )

                // Blank parts are dropped before joining with a spaced middle dot. With a blank
                // due text only the subtitle shows, and with both blank the line is empty.
                val subtitle = listOf(dueText, item.subtitle)
                    .filter { !it.isBlank() }
                    .joinToString("  \u00b7  ")
                itemCard.addView(
                    TextStyles.createStyledText(
                        rowCtx,
                        subtitle,
                        TextStyle2.Footnote,
                        if (isOverdue) colors.accent else colors.textSecondary
                    ).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }
                )
                CompanyChips.addCompanyChip(itemCard, item.count, "", 12)

                host.body.addView(
                    itemCard,
                    ViewFactory.createLayoutParams(0, 0, ctx, null, 6, null, null, 0xEB)
                )
            }

            // The button runs HomeAction id 2, which opens MyDayPage.
            if (actions.size > 6) {
                host.body.addView(
                    ViewFactory.createButtonWithDefaults(
                        ctx,
                        "Show all ${actions.size}",
                        false,
                        HomeAction(host, 2),
                        12
                    ),
                    ViewFactory.createLayoutParams(-2, -2, null, null, null, null, null, 0xFC)
                )
            }

            // The wording is singular only for exactly one: 1 gives "1 lead", 3 gives "3 leads".
            // The banner's Open action runs HomeAction id 3, which also opens MyDayPage.
            if (leads.isNotEmpty()) {
                host.body.addView(
                    ToneBanner(
                        ctx,
                        Tone.Info,
                        "${leads.size} lead${if (leads.size == 1) "" else "s"} without a next step",
                        "Open My day to plan one.",
                        "Open",
                        { HomeAction(host, 3)() }
                    ),
                    ViewFactory.createLayoutParams(0, 0, ctx, 8, null, null, null, 0xF3)
                )
            }
        } else {
            // A null summary replaces both the "Do first" section and the leads banner. It shows
            // model.error when present, otherwise a prompt to connect to Odoo.
            host.body.addView(
                ToneBanner(
                    ctx,
                    Tone.Warning,
                    "Today could not be loaded",
                    model.error ?: "Connect to Odoo first.",
                    0x30
                ),
                ViewFactory.createLayoutParams(0, 0, ctx, 16, null, null, null, 0xF3)
            )
        }

        // Highlights section
        val cards = model.cards
        val insightCards = ArrayList<CardData>()
        for (card in cards) {
            // Only cards in state OK qualify, and of those only urgent ones or ones with a
            // non-blank headline. For example, an OK card that is not urgent and has a blank
            // headline is left out.
            if (card.state == CardState.OK && (card.urgent || !card.headline.isBlank())) {
                insightCards.add(card)
            }
        }

        // The Highlights header is added even when no card qualifies, and it then shows a count of
        // 0.
        val sortedCards = insightCards.sortedWith(ActivityComparator(5))
        host.body.addView(
            TitleCountRow.buildTitleCountRow(ctx, "Highlights", sortedCards.size, DesignSettings.getThemeColorsFor(ctx).textSecondary),
            ViewFactory.createLayoutParams(0, 0, ctx, 20, 6, null, null, 0xE3)
        )

        for (card in sortedCards) {
            val cardLayout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Urgent cards get the soft accent background and an accent headline. Other cards
                // use the normal card background and primary ink.
                background = ThemedViews.createDefaultRoundedDrawable(
                    ctx,
                    if (card.urgent) c.accentSoft else c.cardBackground,
                    6,
                    c.border,
                    16
                )
                setPaddingRelative(
                    DesignSettings.dpToPixels(ctx, 14),
                    DesignSettings.dpToPixels(ctx, 10),
                    DesignSettings.dpToPixels(ctx, 14),
                    DesignSettings.dpToPixels(ctx, 10)
                )
                minimumHeight = DesignSettings.dpToPixels(ctx, 56)
                isClickable = true
                isFocusable = true
                setOnClickListener(ActionClickListener(card, 24, host))
                contentDescription = "${card.cardId.label}. ${card.headline}"
            }

            cardLayout.addView(
                ViewFactory.createTextWithEllipsis(ctx, card.cardId.label, TextStyle2.Footnote, muted, 0)
            )
            cardLayout.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx,
                    card.headline,
                    TextStyle2.SubheadStrong,
                    if (card.urgent) accent else ink,
                    2
                )
            )

            host.body.addView(
                cardLayout,
                ViewFactory.createLayoutParams(0, 0, ctx, null, 6, null, null, 0xEB)
            )
        }

        // HomeAction id 4 opens InsightsScreen.
        host.body.addView(
            ButtonFactory.secondaryLabelButton(ctx, "All insights", R.drawable.ic_grid, HomeAction(host, 4)),
            ViewFactory.createLayoutParams(0, 0, ctx, 10, null, null, null, 0xF3)
        )

        (host.state as ScrimLayout?)?.driver?.finishRefreshDelayed()
    }
}
