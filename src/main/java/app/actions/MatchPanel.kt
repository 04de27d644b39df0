/*
 * Builds an Android card panel that shows what a record capture found in Odoo, and rebuilds it
 * from a CardState each time render runs. MatchPanel is a vertical LinearLayout that starts
 * hidden. render clears all children, then stacks up to seven sections in a fixed order: the
 * profile prompt, the matched record, the pick list, the name search or candidates, the hint, the
 * source link, and the chat files. Taps never change the panel directly. Each button or row gets a
 * SessionAction, ResultHandler, ActionDispatcher or ClickHandler object that holds this panel and
 * a numeric code, and the state only changes when the next render call arrives. The panel keeps no
 * state of its own besides its child views and the listener passed in.
 */
package app.actions

import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.assist.state.CardState
import app.assist.state.MediaKind
import app.assist.state.ScreenKind
import app.calls.ActionDispatcher
import app.calls.AssistUtils
import app.calls.FlowLayout
import app.media.MediaUtils
import app.media.formatFileSize
import app.media.UiHelpers
import app.odoo.sync2.OdooAdapter
import app.ui3.SettingsAccessibilityDelegate
import app.ui3.ShimmerView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.util.DesignSettings
import com.synoria.capture.assist.TextHelpers
import java.util.Locale
import outbox.DraftUtils
import overlay.ViewFactory

/**
 * The listener is only stored here. It is exposed again through link, and the handler objects
 * built in render receive the panel itself.
 */
class MatchPanel(ctx: ContextThemeWrapper, val listener: OdooAdapter) : LinearLayout(ctx) {

    init {
        // Starting GONE keeps an unrendered panel out of the layout until render decides whether
        // there is anything to show.
        orientation = VERTICAL
        visibility = View.GONE
    }

    /**
     * Read from DesignSettings on every access, so a colour change is picked up by the next
     * render. Views built earlier keep the colours they were given.
     */
    private val colors: ThemeColors
        get() = DesignSettings.getThemeColorsFor(context)

    // -------------------------------------------------------------------------
    // A card: the rounded panel surface.
    // -------------------------------------------------------------------------
    fun createCard(): LinearLayout {
        val view = LinearLayout(context)
        view.setOrientation(LinearLayout.VERTICAL)
        // Uses panelFill, which is the surface for most cards. The profile prompt and hint cards
        // build the same padded shape by hand with sectionFill instead.
        view.setBackground(ThemedViews.createDefaultRoundedDrawable(view.getContext(), colors.panelFill, 8, 0, 24))
        view.setPaddingRelative(
            DesignSettings.dpToPixels(view.getContext(), 12),
            DesignSettings.dpToPixels(view.getContext(), 10),
            DesignSettings.dpToPixels(view.getContext(), 12),
            DesignSettings.dpToPixels(view.getContext(), 10)
        )
        return view
    }

    // -------------------------------------------------------------------------
    // A tappable row: accent keyline, 48dp min height, optional caption and
    // content description. Used for the record picker and the paste-link row.
    // -------------------------------------------------------------------------
    fun createRow(
        title: String,
        subtitle: String,
        accent: Int,
        contentDescription: String?,
        onClick: () -> Any?
    ): LinearLayout {
        val ctx = context
        val view = LinearLayout(ctx)
        view.setOrientation(LinearLayout.VERTICAL)
        // The 48dp minimum height keeps a one-line row as tall as a two-line one, so a row strip
        // stays even when some subtitles are blank.
        view.setMinimumHeight(DesignSettings.dpToPixels(ctx, 48))
        view.setPaddingRelative(
            DesignSettings.dpToPixels(ctx, 12),
            DesignSettings.dpToPixels(ctx, 6),
            DesignSettings.dpToPixels(ctx, 12),
            DesignSettings.dpToPixels(ctx, 6)
        )
        // The accent is passed straight to the rounded drawable. Candidate rows pass 0, pick-list
        // rows pass a colour chosen per record kind, and the paste-link row passes linkColor.
        view.setBackground(ThemedViews.createDefaultRoundedDrawable(ctx, colors.rowFill, 6, accent, 16))
        view.setClickable(true)
        view.setFocusable(true)
        val label1 = TextStyles.createStyledText(ctx, title, TextStyle2.SubheadStrong, colors.primaryText)
        // One line with an end ellipsis, so long record titles never grow a row inside the
        // horizontal strips.
        label1.setMaxLines(1)
        label1.setEllipsize(TextUtils.TruncateAt.END)
        view.addView(label1)
        if (!subtitle.isBlank()) {
            // The subtitle is cut by DraftUtils.truncate with a limit of 30 before it is
            // ellipsized. A blank subtitle adds no second line at all.
            val text = DraftUtils.truncate(30, subtitle)
            val label = TextStyles.createStyledText(ctx, text, TextStyle2.Caption, colors.secondaryText)
            label.setMaxLines(1)
            label.setEllipsize(TextUtils.TruncateAt.END)
            view.addView(label)
        }
        // A null description leaves the row with no explicit description. Pick-list and candidate
        // rows pass the kind label followed by the title.
        if (contentDescription != null) {
            view.setContentDescription(contentDescription)
        }
        view.setFocusable(true)
        view.setAccessibilityDelegate(SettingsAccessibilityDelegate())
        // The click listener wraps the caller's onClick with code 0. The value onClick returns is
        // not used by this method.
        view.setOnClickListener(LayoutClickListener(view, onClick, 0))
        return view
    }

    /**
     * Rebuilds the whole panel from one state snapshot. The local names do not match the fields
     * they read, so check the mapping below before editing a section. For example, items holds
     * s.sourceUrl, sourceUrl holds s.pasteLink, enabled holds s.linkHint, loading holds
     * s.candidates, activity holds s.choose and overlay holds s.profileCard.
     */
    fun render(s: CardState) {
        val files = s.files
        val hint = s.hint
        val fill = s.fill
        val status = s.noCandidates
        val enabled = s.linkHint
        val sourceUrl = s.pasteLink
        val choice = s.matched
        val hovered = s.searching
        val loading = s.candidates
        val items = s.sourceUrl
        val activity = s.choose
        val overlay = s.profileCard
        val name = s.sourceHandle
        val onChange = s.notes

        // Clearing first means that repeated renders replace the cards instead of stacking them.
        // Views and listeners from the previous state are dropped.
        removeAllViews()
        // The panel is hidden only when every field is empty. fill and onChange (s.notes) count
        // here, but fill is drawn only inside the matched-record card and notes are never drawn.
        // Those cases reach the childCount check at the end of render.
        if (overlay == 0 && loading.isEmpty() && !hovered && !status && choice == null && activity.isEmpty() && fill == null && hint == null && items.length == 0 && sourceUrl.length == 0 && enabled.length == 0 && files == null && onChange.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        val ctx = context
        // Any non-zero profileCard value draws this card. A value of 1 asks the user to open the
        // profile and offers "Use as is". Any other value, such as 2, shows the weaker "may be
        // wrong" notice with no button.
        if (overlay != 0) {
            val ctx1 = context
            val view = LinearLayout(ctx1)
            view.setOrientation(LinearLayout.VERTICAL)
            view.setBackground(ThemedViews.createDefaultRoundedDrawable(ctx1, colors.sectionFill, 8, 0, 24))
            view.setPaddingRelative(
                DesignSettings.dpToPixels(ctx1, 12),
                DesignSettings.dpToPixels(ctx1, 10),
                DesignSettings.dpToPixels(ctx1, 12),
                DesignSettings.dpToPixels(ctx1, 10)
            )
            if (overlay == 1) {
                view.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Open the customer's profile",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                view.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Tap the name at the top of the chat, then tap Find Records again. I will read their number, name and business details from there. The chat screenshot stays attached.",
                        TextStyle2.Subhead,
                        colors.primaryText,
                        0
                    ),
                    ViewFactory.createLinearLayoutParams(0, 0, ctx1, 2, null, null, null, 243)
                )
                // SessionAction code 6 is used only by this button. The handler decides what the
                // code means.
                view.addView(
                    ViewFactory.createButtonWithDefaults(
                        ctx1,
                        "Use as is",
                        false,
                        SessionAction(this, 6),
                        12
                    ),
                    ViewFactory.createLinearLayoutParams(-2, -2, ctx1, 8, null, null, null, 240)
                )
            } else {
                view.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Taken from the chat screen - may be wrong",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                view.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "For a sure number, open the customer's profile (tap the name at the top) and tap Find Records again: the profile then replaces these.",
                        TextStyle2.Subhead,
                        colors.primaryText,
                        0
                    ),
                    ViewFactory.createLinearLayoutParams(0, 0, ctx1, 2, null, null, null, 243)
                )
            }
            // Each section card is added to the panel with the same layout params, so every
            // section gets the same spacing.
            addView(view, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // -------------------------------------------------------------------
        // Already in Odoo: show the match, create a new record or open it.
        // -------------------------------------------------------------------
        if (choice != null) {
            val ctx1 = context
            val ctx2 = createCard()
            val author = choice.author
            // Fresh matches name the record kind in lower case. For example, a kind label of
            // "Contact" gives "Updating an existing contact". Otherwise the heading is "Found in
            // Odoo".
            val str = if (choice.fresh) {
                val s1 = author.kind.label.lowercase(Locale.ROOT)
                "Updating an existing ".plus(s1)
            } else {
                "Found in Odoo"
            }
            ctx2.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx1,
                    str,
                    TextStyle2.SubheadStrong,
                    colors.primaryText,
                    0
                )
            )
            val stage = author.stage
            // Joins the title with the stage, or with the subtitle when the stage is blank, and
            // drops blank parts. For example, title "Acme", a blank stage and subtitle "Lead" give
            // "Acme · Lead". A blank title with stage "Won" gives just "Won".
            val str2 = listOf(
                author.title,
                if (stage.isBlank()) {
                    author.subtitle
                } else {
                    stage
                }
            ).filter { !it.isBlank() }.joinToString(" \u00b7 ")
            ctx2.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx1,
                    str2,
                    TextStyle2.Subhead,
                    colors.primaryText,
                    2
                ),
                ViewFactory.createLinearLayoutParams(0, 0, ctx1, 2, null, null, null, 243)
            )
            // fill is only shown when a match exists. A fill with no matched record passes the
            // visibility check at the top but draws nothing.
            if (fill != null) {
                val items = fill.items
                val part = fill.summarizeFromOdoo()
                // The summary line and its "nothing is overwritten" note appear only when
                // summarizeFromOdoo returns non-empty text.
                if (part.length > 0) {
                    ctx2.addView(
                        ViewFactory.createTextWithEllipsis(
                            ctx1,
                            fill.summarizeFromOdoo() + ". Nothing in Odoo is overwritten.",
                            TextStyle2.Footnote,
                            colors.secondaryText,
                            0
                        ),
                        ViewFactory.createLinearLayoutParams(0, 0, ctx1, 4, null, null, null, 243)
                    )
                }
                // Collects up to four labelled facts from the Odoo person and skips blank or empty
                // values. The order matters because only the first three survive take(3). Company
                // therefore shows only when stage, salesperson or tags is missing.
                val list = listOfNotNull(
                    run {
                        val v = fill.person.stage
                        if (v.isBlank()) {
                            null
                        } else {
                            "Stage: $v"
                        }
                    },
                    run {
                        val v = fill.person.salesperson
                        if (v.isBlank()) {
                            null
                        } else {
                            "Salesperson: $v"
                        }
                    },
                    run {
                        val v = fill.person.tags
                        if (v.isEmpty()) {
                            null
                        } else {
                            "Tags: " + v.joinToString(", ")
                        }
                    },
                    run {
                        val v = fill.person.companyName
                        if (v.isBlank()) {
                            null
                        } else {
                            "Company: $v"
                        }
                    })
                val list2 = list.take(3)

                list2.iterator().apply {
                    while (hasNext()) {
                        val str3 = next()
                        ctx2.addView(
                            ViewFactory.createTextWithEllipsis(
                                ctx1,
                                str3,
                                TextStyle2.Footnote,
                                colors.secondaryText,
                                0
                            ),
                            ViewFactory.createLinearLayoutParams(0, 0, ctx1, 1, null, null, null, 243)
                        )
                    }
                }
                // At most four differences are listed here. The rest are only counted in the note
                // further down.
                val list3 = items.take(4)

                list3.iterator().apply {
                    while (hasNext()) {
                        val suggestion = next()
                        val ctx3 = context
                        val view7 = LinearLayout(ctx3)
                        view7.setOrientation(LinearLayout.HORIZONTAL)
                        view7.setGravity(Gravity.CENTER_VERTICAL)
                        val value = suggestion.value
                        val label2 = suggestion.label
                        val accent = suggestion.accent
                        // accent marks a conflict between the screen and Odoo. A conflict shows
                        // both values and a button, while any other suggestion is phrased as an
                        // addition and gets a static "will be added" label.
                        val str4 = if (accent) {
                            "The screen shows $label2 $value; Odoo has ${suggestion.current}."
                        } else {
                            "Add $label2 $value to Odoo?"
                        }
                        view7.addView(
                            ViewFactory.createTextWithEllipsis(
                                ctx3,
                                str4,
                                TextStyle2.Footnote,
                                colors.primaryText,
                                0
                            ),
                            ViewFactory.createLinearLayoutParams(0, -2, null, null, null, null, null, 124)
                        )
                        if (accent) {
                            view7.addView(
                                ViewFactory.createButtonWithDefaults(
                                    ctx3,
                                    (if (accent) "Use screen's" else "Add"),
                                    false,
                                    ActionDispatcher(this@MatchPanel, 14, suggestion),
                                    12
                                )
                            )
                        } else {
                            view7.addView(
                                ViewFactory.createLabel(ctx3, "will be added", colors.accentText, colors.addText)
                            )
                        }
                        ctx2.addView(view7, ViewFactory.createLinearLayoutParams(0, 0, ctx1, 6, null, null, null, 243))
                    }
                }
                // Counts what the four-row cap hid. For example, six items show four rows and then
                // "+ 2 more differences".
                if (items.size > 4) {
                    ctx2.addView(
                        ViewFactory.createTextWithEllipsis(
                            ctx1,
                            "+ " + (items.size - 4) + " more differences in \u201cChanges\u201d below",
                            TextStyle2.Caption,
                            colors.secondaryText,
                            0
                        ),
                        ViewFactory.createLinearLayoutParams(0, 0, ctx1, 2, null, null, null, 243)
                    )
                }
            }
            // The two actions sit in a FlowLayout, so they can wrap when the card is narrow.
            val view = FlowLayout(ctx1, 8, 1)
            view.addView(
                ViewFactory.createButtonWithDefaults(
                    ctx1,
                    "Create new",
                    false,
                    SessionAction(this, 7),
                    12
                )
            )
            view.addView(
                ViewFactory.createButtonWithDefaults(
                    ctx1,
                    "Open in Odoo",
                    false,
                    ResultHandler(this, author, 1),
                    12
                )
            )
            ctx2.addView(view, ViewFactory.createLinearLayoutParams(0, 0, ctx1, 8, null, null, null, 243))
            // Gives the whole card one spoken summary built from the kind label and the title.
            val str7 = "Matched in Odoo: " + author.kind.label + " " + author.title
            ctx2.setContentDescription(str7)
            addView(ctx2, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // -------------------------------------------------------------------
        // Several records match: pick one; nothing is pre-selected.
        // -------------------------------------------------------------------
        if (!activity.isEmpty()) {
            val ctx4 = context
            val ctx5 = createCard()
            // A single choice is asked as a yes-or-no question, and two or more get the "which
            // one" wording.
            val str10 = if (activity.size == 1) {
                "Is it this record?"
            } else {
                "More than one record fits. Which one is it?"
            }
            ctx5.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx4,
                    str10,
                    TextStyle2.SubheadStrong,
                    colors.primaryText,
                    0
                )
            )
            val view9 = LinearLayout(ctx4)
            view9.setOrientation(LinearLayout.HORIZONTAL)
            view9.setPaddingRelative(0, UiHelpers.applyDimension(ctx4, 1, 8f).toInt(), 0, 0)
            // Only the first eight records get rows. Any further records are not shown, and unlike
            // the difference list this card adds no "more" note.
            for (author2 in activity.take(8)) {
                val kind = author2.kind
                val label4 = kind.label
                val title = author2.title
                // The row title is the kind label, a dot, and the record title cut at 26 by
                // DraftUtils.truncate.
                val str16 = label4 + " \u00b7 " + DraftUtils.truncate(26, title)
                val str14 = author2.stage
                val str15 =
                    if (str14.isBlank()) {
                        author2.subtitle
                    } else {
                        str14
                    }
                // Accent colour per record kind.
                val str17 = when (kind.ordinal) {
                    0, 8 -> -7434605
                    1 -> -16745729
                    2 -> -5287202
                    3 -> -27392
                    4 -> -13586233
                    5 -> -13318311
                    6 -> -50384
                    7 -> -10987818
                    else -> throw NoWhenBranchMatchedException()
                }

                view9.addView(
                    createRow(
                        str16,
                        str15,
                        str17,
                        kind.label + " " + title,
                        ResultHandler(this, author2, 0)
                    ), ViewFactory.createLinearLayoutParams(-2, -2, ctx4, null, null, null, 8, 184)
                )
            }
            // The rows sit in one horizontal line inside a scroll view, so eight rows scroll
            // sideways instead of wrapping.
            ctx5.addView(
                HorizontalScrollView(ctx4).apply {
                    setHorizontalScrollBarEnabled(false)
                    addView(view9)
                }, ViewFactory.createLinearLayoutParams(0, 0, null, null, null, null, null, 255)
            )
            ctx5.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx4,
                    "Nothing is chosen for you. Or keep creating a new record.",
                    TextStyle2.Footnote,
                    colors.secondaryText,
                    0
                ),
                ViewFactory.createLinearLayoutParams(0, 0, ctx4, 2, null, null, null, 243)
            )
            // Offered even though a record may fit, so the user is never forced to pick one of the
            // listed records.
            ctx5.addView(
                ViewFactory.createButtonWithDefaults(
                    ctx4,
                    "Create new",
                    false,
                    SessionAction(this, 1),
                    12
                ),
                ViewFactory.createLinearLayoutParams(-2, -2, ctx4, 6, null, null, null, 240)
            )
            addView(ctx5, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // -------------------------------------------------------------------
        // Searching by name, or candidate records to fill the form from.
        // -------------------------------------------------------------------
        if (hovered || !loading.isEmpty() || status) {
            val ctx3 = context
            var view5: LinearLayout = createCard()
            // Candidates take priority over the searching flag. A shimmer shows only while
            // searching with no candidates yet.
            if (hovered && loading.isEmpty()) {
                view5.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx3,
                        "Looking for this name in Odoo\u2026",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                val view7 = ShimmerView(ctx3, 0, 14, 7)
                view7.setLayoutParams(
                    ViewFactory.createLinearLayoutParams(
                        0,
                        UiHelpers.applyDimension(ctx3, 1, 14f).toInt(),
                        ctx3,
                        8,
                        null,
                        null,
                        null,
                        241
                    )
                )
                view5.addView(view7)
            } else if (loading.isEmpty()) {
                // When the search found nothing, an empty unstyled layout takes the card's place.
                // It is still added below and still counts as a child.
                view5 = LinearLayout(ctx3)
            } else {
                view5.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx3,
                        "Is it one of these?",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                // Unlike the pick list, candidates are not capped. Every candidate gets a row in
                // the scrolling strip.
                val view6 = LinearLayout(ctx3)
                view6.setOrientation(LinearLayout.HORIZONTAL)
                view6.setPaddingRelative(0, UiHelpers.applyDimension(ctx3, 1, 8f).toInt(), 0, 0)

                // Each candidate is a row; a tap hands it to ResultHandler with code 0, as the pick list does.
                val iterator = loading.iterator()
                while (iterator.hasNext()) {
                    val candidate = iterator.next()
                    // Each candidate is passed to TextHelpers.requireCandidate before its row is
                    // built.
                    TextHelpers.requireCandidate(candidate)
                    view6.addView(
                        createRow(candidate.title, candidate.subtitle, 0, candidate.kind.label + " " + candidate.title, ResultHandler(this, candidate, 0)),
                        ViewFactory.createLinearLayoutParams(-2, -2, ctx3, null, null, null, 8, 184)
                    )
                }
                view5.addView(
                    HorizontalScrollView(ctx3).apply {
                        setHorizontalScrollBarEnabled(false)
                        addView(view6)
                    }, ViewFactory.createLinearLayoutParams(0, 0, null, null, null, null, null, 255)
                )
                val view9 = LinearLayout(ctx3)
                view9.setOrientation(LinearLayout.HORIZONTAL)
                view9.setGravity(Gravity.CENTER_VERTICAL)
                view9.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx3,
                        "One tap fills the form from that record.",
                        TextStyle2.Footnote,
                        colors.secondaryText,
                        0
                    ),
                    ViewFactory.createLinearLayoutParams(0, -2, null, null, null, null, null, 124)
                )
                view9.addView(
                    ViewFactory.createButtonWithDefaults(
                        ctx3,
                        "None",
                        false,
                        SessionAction(this, 8),
                        12
                    )
                )
                view5.addView(view9, ViewFactory.createLinearLayoutParams(0, 0, ctx3, 2, null, null, null, 243))
            }
            addView(view5, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // -------------------------------------------------------------------
        // Hint card, with a button when the hint is about adding the screen.
        // -------------------------------------------------------------------
        if (hint != null) {
            val ctx1 = context
            val ctx2 = LinearLayout(ctx1)
            ctx2.setOrientation(LinearLayout.VERTICAL)
            ctx2.setBackground(ThemedViews.createDefaultRoundedDrawable(ctx1, colors.sectionFill, 8, 0, 24))
            ctx2.setPaddingRelative(
                DesignSettings.dpToPixels(ctx1, 12),
                DesignSettings.dpToPixels(ctx1, 10),
                DesignSettings.dpToPixels(ctx1, 12),
                DesignSettings.dpToPixels(ctx1, 10)
            )
            // The title, the message and the action label further down are cast with as String. A
            // null or non-String value makes render throw at this point.
            ctx2.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx1,
                    hint.title as String,
                    TextStyle2.SubheadStrong,
                    colors.primaryText,
                    0
                )
            )
            ctx2.addView(
                ViewFactory.createTextWithEllipsis(
                    ctx1,
                    hint.message as String,
                    TextStyle2.Subhead,
                    colors.primaryText,
                    0
                ),
                ViewFactory.createLinearLayoutParams(0, 0, ctx1, 2, null, null, null, 243)
            )
            // Only an ADD_SCREEN hint gets an action button, which is labelled by the hint and
            // dispatches code 5. Other kinds show text only.
            if (hint.kind == ScreenKind.ADD_SCREEN) {
                ctx2.addView(
                    ViewFactory.createButtonWithDefaults(
                        ctx1,
                        hint.actionLabel as String,
                        true,
                        SessionAction(this, 5),
                        8
                    ),
                    ViewFactory.createLinearLayoutParams(-2, -2, ctx1, 8, null, null, null, 240)
                )
            }
            addView(ctx2, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // -------------------------------------------------------------------
        // Source link, link note and paste-link fallback.
        // -------------------------------------------------------------------
        if (items.length > 0 || sourceUrl.length > 0 || enabled.length > 0) {
            val ctx1 = context
            val view14 = AssistUtils.newVerticalLayout(ctx1, 1)
            if (items.length > 0) {
                val view8 = AssistUtils.newGravityLayout(ctx1, 0, 16)
                val shortUrl = items.removePrefix("https://").removePrefix("http://").removePrefix("www.")
                val view9 = "Source: " + DraftUtils.truncate(44, shortUrl) +
                    (if (!name.isBlank()) "  \u00b7  @" + name.removePrefix("@") else "")
                val view10 = ViewFactory.createTextWithEllipsis(
                    ctx1,
                    view9,
                    TextStyle2.Footnote,
                    colors.secondaryText,
                    2
                )
                view8.addView(view10, ViewFactory.createLinearLayoutParams(0, -2, null, null, null, null, null, 124))
                view8.addView(
                    ViewFactory.createButtonWithDefaults(
                        ctx1,
                        "Remove",
                        false,
                        SessionAction(this, 0),
                        12
                    )
                )
                view14.addView(view8)
            }
            if (enabled.length > 0) {
                view14.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        enabled,
                        TextStyle2.Footnote,
                        colors.secondaryText,
                        0
                    ),
                    ViewFactory.createLinearLayoutParams(0, 0, ctx1, 2, null, null, null, 243)
                )
            }
            if (sourceUrl.length > 0) {
                val view13 = createRow(
                    "Paste link: " + DraftUtils.truncate(36, sourceUrl.removePrefix("https://").removePrefix("www.")),
                    "from the clipboard",
                    colors.linkColor,
                    "Paste link ".plus(sourceUrl),
                    SessionAction(this, 2)
                )
                view14.addView(view13, ViewFactory.createLinearLayoutParams(-2, -2, ctx1, 4, null, null, null, 240))
            }
            addView(view14, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // -------------------------------------------------------------------
        // Files shown in the chat: search, folder access, or the pick list.
        // -------------------------------------------------------------------
        if (files != null) {
            val ctx1 = context
            var ctx6: LinearLayout = createCard()
            val entries = files.entries
            val message = files.message
            val attached = files.attachedCount
            if (files.loading) {
                ctx6.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Looking for the files shown in the chat\u2026",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                val view10 = ShimmerView(ctx1, 0, 14, 7)
                view10.setLayoutParams(
                    ViewFactory.createLinearLayoutParams(
                        0,
                        UiHelpers.applyDimension(ctx1, 1, 14f).toInt(),
                        ctx1,
                        8,
                        null,
                        null,
                        null,
                        241
                    )
                )
                ctx6.addView(view10)
            } else if (files.needsAccess) {
                ctx6.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Allow once so files attach by themselves",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                ctx6.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Android opens its folder picker once: tap \u201cUse this folder\u201d on WhatsApp Media. Only that folder is read, nothing is copied, and it is remembered.",
                        TextStyle2.Footnote,
                        colors.secondaryText,
                        0
                    ),
                    ViewFactory.createLinearLayoutParams(0, 0, ctx1, 1, null, null, null, 243)
                )
                // "Allow once" dispatches code 3. It is the only way forward from the access
                // prompt, which shows no file list.
                ctx6.addView(
                    ViewFactory.createButtonWithDefaults(
                        ctx1,
                        "Allow once",
                        true,
                        SessionAction(this, 3),
                        8
                    ),
                    ViewFactory.createLinearLayoutParams(-2, -2, ctx1, 8, null, null, null, 240)
                )
            } else if (!message.isBlank() && entries.isEmpty() && attached == 0) {
                ctx6.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        message,
                        TextStyle2.Footnote,
                        colors.secondaryText,
                        0
                    )
                )
            } else if (entries.isEmpty()) {
                // With no entries, nothing attached and no message, an empty unstyled layout
                // replaces the card, the same way as the empty candidate search.
                if (attached <= 0 && message.isBlank()) {
                    ctx6 = LinearLayout(ctx1)
                } else {
                    if (attached > 0) {
                        ctx6.addView(
                            ViewFactory.createTextWithEllipsis(
                                ctx1,
                                if (attached == 1) "1 chat file attached." else "$attached chat files attached.",
                                TextStyle2.SubheadStrong,
                                colors.accentText,
                                0
                            )
                        )
                    }
                    if (!message.isBlank()) {
                        ctx6.addView(
                            ViewFactory.createTextWithEllipsis(
                                ctx1,
                                message,
                                TextStyle2.Footnote,
                                colors.secondaryText,
                                0
                            )
                        )
                    }
                }
            } else {
                ctx6.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Files from this chat",
                        TextStyle2.SubheadStrong,
                        colors.primaryText,
                        0
                    )
                )
                ctx6.addView(
                    ViewFactory.createTextWithEllipsis(
                        ctx1,
                        "Matched with your WhatsApp folder. Untick what you do not want.",
                        TextStyle2.Footnote,
                        colors.secondaryText,
                        0
                    ),
                    ViewFactory.createLinearLayoutParams(0, 0, ctx1, 1, null, null, null, 243)
                )

                entries.iterator().apply {
                    while (hasNext()) {
                        val selectableFile = next()
                        val view11 = AssistUtils.newGravityLayout(ctx1, 0, 16)
                        view11.setMinimumHeight(UiHelpers.applyDimension(ctx1, 1, 48f).toInt())
                        val view12 = CheckBox(ctx1)
                        val selected = selectableFile.selected
                        val rejection = selectableFile.rejection
                        val test = rejection.file
                        // The checkbox starts from the entry's selected flag. A tap goes to
                        // ClickHandler with the checkbox, the panel and the entry, so the
                        // selection is tracked outside this view.
                        view12.setChecked(selected)
                        val media = test.media
                        val str29 = "Attach " + media.name
                        view12.setContentDescription(str29)
                        view12.setOnClickListener(ClickHandler(view12, this@MatchPanel, selectableFile, 0))
                        view11.addView(view12)
                        val view13 = AssistUtils.newVerticalLayout(ctx1, 1)
                        val label10 = TextStyles.createStyledText(ctx1, media.name, TextStyle2.SubheadStrong, colors.primaryText)
                        label10.setMaxLines(1)
                        label10.setEllipsize(TextUtils.TruncateAt.END)
                        view13.addView(label10)
                        // Below the kind's score threshold the match is only "maybe".
                        val threshold = if (rejection.attachment.kind == MediaKind.DOCUMENT) {
                            80
                        } else {
                            70
                        }
                        // Builds the caption from the formatted size, the reason, and "maybe" when
                        // needed, dropping blank parts. For example, a strong match with a blank
                        // reason shows only the size.
                        val joined = listOf(
                            MediaUtils.formatFileSize(media.size),
                            rejection.reason,
                            if (rejection.score >= threshold) "" else "maybe"
                        ).filter { !it.isBlank() }.joinToString(" \u00b7 ")
                        val secondary = TextStyles.createStyledText(ctx1, joined, TextStyle2.Caption, colors.secondaryText)
                        secondary.setMaxLines(1)
                        secondary.setEllipsize(TextUtils.TruncateAt.END)
                        view13.addView(secondary)
                        view11.addView(view13, ViewFactory.createLinearLayoutParams(0, -2, null, null, null, null, null, 124))
                        ctx6.addView(view11)
                    }
                }
                if (!message.isBlank()) {
                    ctx6.addView(
                        ViewFactory.createTextWithEllipsis(
                            ctx1,
                            message,
                            TextStyle2.Footnote,
                            colors.secondaryText,
                            0
                        ),
                        ViewFactory.createLinearLayoutParams(0, 0, ctx1, 4, null, null, null, 243)
                    )
                }
                // The attach button appears only when something is ticked. Its label follows the
                // count, such as "Attach 1 file" or "Attach 3 files", and it dispatches code 4.
                if (files.selectedCount() > 0) {
                    ctx6.addView(
                        ViewFactory.createButtonWithDefaults(
                            ctx1,
                            if (files.selectedCount() == 1) {
                                "Attach 1 file"
                            } else {
                                "Attach " + files.selectedCount() + " files"
                            },
                            true,
                            SessionAction(this, 4),
                            8
                        ),
                        ViewFactory.createLinearLayoutParams(-2, -2, ctx1, 6, null, null, null, 240)
                    )
                }
                // In the list branch, files already attached are reported under the list, together
                // with how to find more.
                if (attached > 0) {
                    ctx6.addView(
                        ViewFactory.createTextWithEllipsis(
                            ctx1,
                            "$attached attached so far. Scroll the chat and tap Find Records again for more.",
                            TextStyle2.Caption,
                            colors.accentText,
                            0
                        ),
                        ViewFactory.createLinearLayoutParams(0, 0, ctx1, 4, null, null, null, 243)
                    )
                }
            }
            addView(ctx6, ViewFactory.createLinearLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }
        // hide if nothing to show
        if (childCount == 0) {
            // Every section that runs adds a child, including the empty placeholder layouts. This
            // branch is therefore reached only when none of the sections ran, for example when the
            // state holds only notes, or a fill with no matched record.
            visibility = View.GONE
        }
    }

    /** The panel's [listener] under the name the 'Use screen's' action (ActionDispatcher 14) reads. */
    val link: OdooAdapter get() = listener

    /** Shows [state] (the capture controller's name for [render]). */
    fun show(state: CardState) = render(state)
}
