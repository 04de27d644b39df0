/*
 * Builds an in-call card showing what a phone-number lookup found about the caller. bind is the
 * entry point: it stores the model, rebuilds the header row, clears the scrollable body and picks
 * one render helper from the model's displayState(), then adds up to four problem lines below. The
 * render helpers only append to detailsContainer, so they rely on bind having cleared it first.
 * Any change, including the collapse toggle, re-runs bind on the stored currentCall, so the card
 * is rebuilt in full each time rather than patched.
 */
package app.calls

import app.capture.actions.ActionHelper
import app.capture.actions.SuggestionKind
import app.capture.actions.ActionItem
import app.capture.actions.SuggestionGroup
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import com.synoria.capture.calls.CallRoleActivity
import android.os.Build
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.synoria.capture.R
import app.companies.CompanyChips
import app.dispatch.OdooHelper2
import app.color.ColorUtils as Colors
import links.RecordTexts
import overlay.MaxHeightScrollView
import overlay.ViewFactory
import app.odoo.sync.RecordKind
import app.ui3.ButtonRoleDelegate
import app.ui3.AccentColor as Hue
import app.ui3.IconCatalog as HueRegistry
import app.ui3.ShimmerView as PlaceholderView
import app.ui3.TextStyle2
import app.ui3.TextStyles as TextViews
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.HueDrawables
import app.util.IconButtons
import app.util.IconViewFactory
import app.util.RecordCardFactory
import app.util.TitleCountRow
import app.media.UiHelpers

/**
 * In-call caller card: a header row (icon, title, subtitle, collapse toggle,
 * close) above a scrollable body whose content follows the lookup state.
 */
class CallCardView(

    wrapper: ContextThemeWrapper,
    val leadHelper: OdooHelper2,
    val callback: () -> Any?,
    val maxHeightProvider: () -> Any?,
) : LinearLayout(wrapper) {

    /**
     * Resolved once, at construction, and used for every colour below. The badge tint in bind
     * reads the theme again from context to get isDark.
     */
    val theme = DesignSettings.getThemeColorsFor(wrapper)

    /**
     * Emptied and refilled on every bind, so views added here last only until the next render.
     */
    val headerRow = LinearLayout(wrapper).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    /** Header labels are capped at one and two lines. */
    val titleView = ViewFactory.createTextWithEllipsis(wrapper, "", TextStyle2.Headline, theme.textPrimary, 1)
    val subtitleView = ViewFactory.createTextWithEllipsis(wrapper, "", TextStyle2.Footnote, theme.textSecondary, 2)
    /**
     * Holds the body content. bind clears it before each render, and the render helpers only ever
     * append to it.
     */
    val detailsContainer = UiHelpers.newVerticalLayout(wrapper, 1)
    /**
     * The maxPx set here is only a starting value. Each bind replaces it with the value from
     * maxHeightProvider.
     */
    val scrollView = MaxHeightScrollView(wrapper).apply {
        maxPx = 100
        addView(detailsContainer)
        isVerticalScrollBarEnabled = false
    }

    /**
     * Remembers the last bound model so the chevron's click handler can rebuild the card without
     * being handed the model again.
     */
    var currentCall: InCallModel? = null
    /**
     * Starts expanded. It is a field, not part of the model, so the choice carries over when a
     * different call is bound. Only the KNOWN state reads it.
     */
    var expanded = true
    val note: String = ""

    /**
     * The header is added before the scroll view, so it sits on top. Padding is 12, 10, 4 and 8 dp
     * for start, top, end and bottom. The end padding is the smallest, so the header's icon
     * buttons sit close to the edge.
     */
    init {
        orientation = VERTICAL
        background = ThemedViews.createDefaultRoundedDrawable(wrapper, theme.surface, 8, theme.stroke, 16)
        ThemedViews.clipToRoundedOutline(this)
        elevation = DesignSettings.dpToPixelsFloat(wrapper, 8f)
        setPaddingRelative(
            DesignSettings.dpToPixels(wrapper, 12),
            DesignSettings.dpToPixels(wrapper, 10),
            DesignSettings.dpToPixels(wrapper, 4),
            DesignSettings.dpToPixels(wrapper, 8),
        )
        // TalkBack announces the card content as it arrives/changes.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        contentDescription = "Phone call information from Odoo"
        addView(headerRow, ViewFactory.linearParams())
        addView(scrollView, ViewFactory.linearParams(context = wrapper, top = 4))
    }

    /**
     * Rebuilds the whole card from the model. It mutates views, so it must run on the UI thread.
     * The body is chosen by model.displayState(), and that state is computed once here and used
     * for all branching.
     */
    fun bind(model: InCallModel) {
        currentCall = model
        val state = model.displayState()
        val card = model.card
        val isOutgoing = model.direction == CallDirection.OUTGOING

        headerRow.removeAllViews()
        val badge = FrameLayout(context)
        // The badge colour comes from the "call" entry in the icon catalog and falls back to Green
        // when there is none. The same lookup is repeated for the icon tint.
        badge.background = HueDrawables.buildHueDrawable(badge.context, HueRegistry.find("call")?.hue ?: Hue.Green, 34)
        badge.addView(
            IconViewFactory.icon(
                context,
                R.drawable.ic_phone,
                Hue.tintFor(
                    HueRegistry.find("call")?.hue ?: Hue.Green,
                    DesignSettings.getThemeColorsFor(context).isDark,
                ),
                18,
            ),
            FrameLayout.LayoutParams(
                DesignSettings.dpToPixels(context, 18),
                DesignSettings.dpToPixels(context, 18),
                Gravity.CENTER,
            ),
        )
        // The badge is a fixed 34 dp square with a 10 dp gap before the text column.
        headerRow.addView(
            badge,
            LinearLayout.LayoutParams(
                DesignSettings.dpToPixels(context, 34),
                DesignSettings.dpToPixels(context, 34),
            ).apply { marginEnd = DesignSettings.dpToPixels(context, 10) },
        )
        headerRow.addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                // Title fallback chain, where each step skips blank values: the card's contact
                // name, then the first lookup match's company, then the formatted number, then
                // text based on direction. A card with a blank name falls through to the lookup
                // match, not to the card's own company. With no card, no match and no number, an
                // outgoing call reads "Outgoing call".
                titleView.text = card?.contactName?.takeIfNotBlank() ?: run {
                    val match = model.lookup?.firstMatch()
                    match?.contactCompany?.takeIfNotBlank()
                        ?: model.number?.let { PhoneNumbers.formatNumber(it) }
                        ?: if (isOutgoing) "Outgoing call" else "Unknown number"
                }
                // An incoming call reads "Incoming call" only while it is ringing. Once it is
                // answered or in any other phase it reads "Call".
                val verb = when (model.direction) {
                    CallDirection.INCOMING -> if (model.phase != CallState.RINGING) "Call" else "Incoming call"
                    CallDirection.OUTGOING -> "Outgoing call"
                    CallDirection.UNKNOWN -> "Call"
                }
                // Subtitle parts, in order: the verb, the formatted number, the card's company
                // (only when the store's settings are enabled), "not in Odoo" for UNKNOWN_ASK, and
                // a SIM label. A ringing incoming call with a number and a company gives "Incoming
                // call · <number> · <company>".
                val parts = ArrayList<String>()
                parts.add(verb)
                model.number?.let { parts.add(PhoneNumbers.formatNumber(it)) }
                val settings = CallOverlayManager.getContactStore(context).getSettings()
                if (settings.enabled && card != null) {
                    card.contactCompany?.takeIfNotBlank()?.let { parts.add(it) }
                }
                if (model.displayState() == LookupStatus.UNKNOWN_ASK) parts.add("not in Odoo")
                // Any exception from the SIM lookup is swallowed, so a failure or a null label
                // just leaves the SIM part out of the subtitle.
                runCatching {
                    SimSupport.simLabelForId(
                        settings.simMode,
                        settings.simAccounts.toSet(),
                        SimSupport.getCachedSims(context),
                        SimSupport.defaultSubId,
                    )
                }.getOrNull()?.let { parts.add(it) }
                subtitleView.text = parts.joinToString(" \u00b7 ")
                // The views are reused across renders — detach from the old
                // container before re-attaching to the fresh column.
                (titleView.parent as? ViewGroup)?.removeView(titleView)
                (subtitleView.parent as? ViewGroup)?.removeView(subtitleView)
                // The title goes first, so it sits above the subtitle in this vertical column.
                addView(titleView)
                addView(subtitleView)
            },
            ViewFactory.linearParams(width = 0, height = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f),
        )
        // The collapse chevron appears only for KNOWN. It is rotated 180° while expanded. Its
        // click flips expanded and rebinds the stored call, which also rebuilds the header, so the
        // rotation and the spoken description follow the new value.
        if (state == LookupStatus.KNOWN) {
            headerRow.addView(IconButtons.createIconButton(
                ctx = context,
                iconRes = R.drawable.ic_chevron_down,
                contentDescription = if (expanded) "Show less" else "Show more",
                tint = theme.textSecondary,
                onClick = { expanded = !expanded; currentCall?.let { bind(it) } },
            ).apply { rotation = if (expanded) 180f else 0f })
        }
        // The dismiss button is always present. It just invokes callback and ignores whatever that
        // returns.
        headerRow.addView(IconButtons.createIconButton(
            ctx = context,
            iconRes = R.drawable.ic_close,
            contentDescription = "Dismiss this card",
            tint = theme.textSecondary,
            onClick = { callback() },
        ))

        // Cleared before any render helper runs, since every helper only appends.
        detailsContainer.removeAllViews()
        // The provider's result is cast to Number. Any other value, null included, makes the cast
        // throw and stops the bind at this point.
        scrollView.maxPx = (maxHeightProvider.invoke() as Number).toInt()
        // Reset on every bind because the HIDDEN state sets it to GONE. Without this, a card once
        // hidden would keep its body hidden for later states.
        scrollView.visibility = View.VISIBLE

        // Lookup warnings, the card's problems and a lookup error, at most four.
        val lookup = model.lookup
        // The error line uses the raw lookup status, not the display state, and is added only when
        // the message is non-blank. distinct runs before take(4). For example, lookup problems [a,
        // b], card problems [b, c, d] and an error message give a, b, c, d and the error line,
        // five in all; the cut to four drops the error line.
        val problems = (
            lookup?.problems.orEmpty() + card?.problems.orEmpty() +
                listOfNotNull(
                    lookup?.message
                        ?.takeIf { lookup?.status == LookupStatus.ERROR && !it.isBlank() }
                        ?.let { "Could not look the number up: $it" },
                )
            ).distinct().take(4)

        // Each branch only adds views. The problem lines are appended after this block for every
        // state except HIDDEN.
        when (state) {
            // Shows a shimmer bar 14 dp tall, then the waiting text, while the lookup is still
            // running.
            LookupStatus.LOOKING_UP -> {
                detailsContainer.addView(
                    PlaceholderView(context, 0, 14, 7).apply {
                        layoutParams = ViewFactory.linearParams(
                            height = UiHelpers.applyDimension(context, 1, 14f).toInt(),
                            context = context,
                            top = 4,
                        )
                    },
                )
                detailsContainer.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        "Looking it up in Odoo\u2026",
                        TextStyle2.Footnote,
                        theme.textSecondary,
                        0,
                    ),
                    ViewFactory.linearParams(context = context, top = 4),
                )
            }
            LookupStatus.KNOWN -> renderKnown(model)
            LookupStatus.UNKNOWN_ASK -> renderUnknownAsk(model)
            LookupStatus.WAITING_NUMBER -> renderProbe()
            LookupStatus.NO_PERMISSION -> renderAskPermission()
            LookupStatus.OFFLINE -> detailsContainer.addView(
                ViewFactory.createTextWithEllipsis(
                    context,
                    "Odoo is not reachable - the number was not checked.",
                    TextStyle2.Footnote,
                    theme.textSecondary,
                    0,
                ),
            )
            LookupStatus.NOT_CONNECTED -> detailsContainer.addView(
                ViewFactory.createTextWithEllipsis(
                    context,
                    "Log in to Odoo in the app to see who is calling.",
                    TextStyle2.Footnote,
                    theme.textSecondary,
                    0,
                ),
            )
            // With problems to show, this line becomes a lead-in for the warning lines that follow
            // it. Otherwise it stands alone as the message.
            LookupStatus.ERROR -> detailsContainer.addView(
                ViewFactory.createTextWithEllipsis(
                    context,
                    if (problems.isEmpty()) {
                        "Could not look the number up."
                    } else {
                        "Odoo could not be checked fully for this number:"
                    },
                    TextStyle2.Footnote,
                    theme.textSecondary,
                    0,
                ),
            )
            // Hides the whole body. The problem loop below is skipped for this state as well.
            LookupStatus.HIDDEN -> scrollView.visibility = View.GONE
            // displayState() gives none of the raw lookup statuses.
            else -> Unit
        }

        // Problems surface in any non-hidden state.
        if (state != LookupStatus.HIDDEN) {
            // Each problem becomes its own line in the warning colour, with 4 dp above it, after
            // whatever the state added.
            problems.forEach { problem ->
                detailsContainer.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        problem,
                        TextStyle2.Footnote,
                        theme.warningText,
                        0,
                    ),
                    ViewFactory.linearParams(context = context, top = 4),
                )
            }
        }
    }

    /**
     * There are three outcomes. When collapsed, only a count line is shown. When expanded with a
     * card that has data, it shows chips, record rows and action buttons, then returns. Otherwise,
     * with no card or an empty one, it shows caller labels and a shimmer.
     */
    private fun renderKnown(model: InCallModel) {
        val card = model.card
        if (!expanded) {
            card?.let {
                // The count uses the card's current records. One gives "1 open record", three give
                // "3 open records", none gives "No open record". With a null card, nothing is
                // added.
                val n = it.current.size
                detailsContainer.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        if (it.current.isEmpty()) "No open record" else "$n open record${if (n != 1) "s" else ""}",
                        TextStyle2.Footnote,
                        theme.textSecondary,
                        0,
                    ),
                )
            }
            return
        }
        // hasAnyData decides between the full layout and the label fallback at the end of the
        // method.
        if (card != null && card.hasAnyData()) {
            val records = card.current
            val group = FlowLayout(context, 6, 1)
            // One chip per CRM kind that has records.
            val kinds = listOf(RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET, RecordKind.TASK, RecordKind.QUOTE)
            // Chips follow this fixed kind order. Kinds this Odoo does not have (card.unavailable) are skipped,
            // and kinds with no records produce no chip. Two leads and one task give LEAD(2) then
            // TASK(1).
            kinds.filter { it !in card.unavailable }
                .map { kind -> Pair(kind, records.count { it.kind == kind }) }
                .filter { it.second > 0 }
                .forEach { tile ->
                    group.addView(ViewFactory.createKindItem(
                        context = context,
                        kind = tile.first,
                        count = tile.second,
                        onClick = null,
                    ))
                }
            // Company chips appear only when more than one company was seen or the records lie in
            // another company. A chip the factory returns as null is skipped.
            val companies = card.companiesSeen.takeIf { it.size > 1 || card.otherCompany }
            // Each entry of companiesSeen is split into an id and a name for the chip factory.
            companies?.forEach { (companyId, companyName) ->
                CompanyChips.createCompanyChip(companyId, context, companyName)?.let { group.addView(it) }
            }
            // Marks cached data, with the time from card.asOf, so the user can tell the records
            // may be stale.
            if (card.offline) {
                group.addView(ViewFactory.createLabel(
                    context,
                    "Offline \u00b7 ${ViewFactory.formatTime(card.asOf)}",
                    theme.warningText,
                    theme.warningFill,
                ))
            }
            if (card.ambiguous) {
                group.addView(ViewFactory.createLabel(
                    context,
                    "2 contacts share this number",
                    theme.warningText,
                    theme.warningFill,
                ))
            }
            // The chip row is added only if at least one chip or label went in, so an empty row
            // leaves no gap.
            if (group.childCount > 0) {
                detailsContainer.addView(group, ViewFactory.linearParams(context = context, top = 2))
            }
            if (note.isNotEmpty()) {
                detailsContainer.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        note,
                        TextStyle2.Footnote,
                        theme.textTertiary,
                        0,
                    ),
                    ViewFactory.linearParams(context = context, top = 4),
                )
            }
            // Only the primary entry's first assignee is shown, and only when it is non-blank.
            card.primaryEntry()?.assignees?.firstOrNull()?.takeIfNotBlank()?.let { assignee ->
                detailsContainer.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        "Odoo user: $assignee",
                        TextStyle2.Footnote,
                        theme.textSecondary,
                        0,
                    ),
                    ViewFactory.linearParams(context = context, top = 6),
                )
            }
            // With records, a header carrying the record count comes first, then one tappable row
            // per record. Without records, a single "no open record" line is shown instead.
            if (records.isNotEmpty()) {
                detailsContainer.addView(
                    TitleCountRow.buildTitleCountRow(
                        context,
                        "Records for this number",
                        records.size,
                        DesignSettings.getThemeColorsFor(context).textSecondary,
                    ),
                    ViewFactory.linearParams(context = context, top = 8, bottom = 4),
                )
                records.forEach { record ->
                    val kind = record.kind
                    val title = record.title
                    // Accent colour per record kind.
                    val accent = when (kind.ordinal) {
                        // The colour is chosen by ordinal, so reordering the RecordKind constants
                        // changes which kind gets which colour. Ordinals 0 and 8 share a colour,
                        // and any ordinal above 8 throws and aborts the rest of the bind.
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
                    // The factory returns an outer row and an inner column. Content goes into the
                    // column, while clicks and accessibility are set on the row.
                    val (row, column) = RecordCardFactory.create(context, accent)
                    val titleRow = LinearLayout(context).apply {
                        orientation = HORIZONTAL
                        gravity = Gravity.TOP
                    }
                    val stage = record.stage
                    titleRow.addView(
                        ViewFactory.createTextWithEllipsis(context, title, TextStyle2.SubheadStrong, theme.textPrimary, 2),
                        ViewFactory.linearParams(width = 0, height = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f),
                    )
                    // Built once and used twice: as the first meta part and as the text attached
                    // to the row.
                    val subtitle = RecordTexts.subtitleOf(record.subtitle, record.partnerName)
                    // The kind label uses the accent as its text colour and the same accent at
                    // alpha 38 as its fill.
                    titleRow.addView(
                        ViewFactory.createLabel(
                            context,
                            kind.label,
                            accent,
                            Colors.withAlpha(accent, 38),
                        ),
                        ViewFactory.linearParams(
                            width = ViewGroup.LayoutParams.WRAP_CONTENT,
                            height = ViewGroup.LayoutParams.WRAP_CONTENT,
                            context = context,
                            start = 8,
                        ),
                    )
                    column.addView(titleRow)
                    // Settings are read again for each record, and the flags control which meta
                    // parts appear.
                    val recordSettings = CallOverlayManager.getContactStore(context).getSettings()
                    // listOfNotNull drops every part that resolved to null. The amount must be
                    // above zero, and stage and next activity must be non-blank and switched on.
                    // With subtitle "Acme", stage "New" (showStage on), showOwner off, amount 0
                    // and a blank next activity, this gives "Acme · New".
                    val meta = listOfNotNull(
                        subtitle.takeIfNotBlank(),
                        stage.takeIf { recordSettings.showStage && !it.isBlank() },
                        record.assignees.firstOrNull().takeIf { recordSettings.showOwner },
                        record.amount
                            ?.takeIf { it.toDouble() > 0.0 }
                            ?.let { SimSupport.formatCurrency(it.toDouble(), record.currency) },
                        record.nextActivity
                            .takeIf { recordSettings.showNextActivity && !it.isBlank() }
                            ?.let { "next: $it" },
                    ).joinToString(" \u00b7 ")
                    // Skipped when every part was dropped, so a record with no details gets no
                    // empty line.
                    if (!meta.isBlank()) {
                        column.addView(
                            ViewFactory.createTextWithEllipsis(context, meta, TextStyle2.Footnote, theme.textSecondary, 2),
                            ViewFactory.linearParams(context = context, top = 2),
                        )
                    }
                    if (recordSettings.enabled) {
                        CompanyChips.addCompanyChip(column, record.companyId, record.companyName, 8)
                    }
                    // The row is made focusable and given the button role so that TalkBack treats
                    // it as a button and reads the description below.
                    row.isClickable = true
                    row.isFocusable = true
                    row.contentDescription = "${kind.label} $title. $stage. Tap to open in Odoo."
                    row.isFocusable = true
                    row.setAccessibilityDelegate(ButtonRoleDelegate())
                    // The listener receives this card and the record. Opening the record is left
                    // to it.
                    row.setOnClickListener(RecordClickListener(this, 0, record))
                    RecordTexts.attach(row, subtitle)
                    detailsContainer.addView(row, ViewFactory.linearParams(context = context, bottom = 6))
                }
            } else {
                detailsContainer.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        "No open record for this number.",
                        TextStyle2.Footnote,
                        theme.textSecondary,
                        0,
                    ),
                    ViewFactory.linearParams(context = context, top = 8),
                )
            }
            // The buttons depend on the primary entry. With one, there are two buttons: "Add note"
            // (selected) and "Open". Without one, there is only "More…", which gets the whole
            // model instead.
            val primary = card.primaryEntry()
            val actions = FlowLayout(context, 8, 1)
            if (primary != null) {
                actions.addView(ViewFactory.createButtonWithDefaults(
                    context = context,
                    label = "Add note",
                    selected = true,
                    action = ActionRunnable2(this, primary, model),
                ))
            }
            if (primary != null) {
                actions.addView(ViewFactory.createButtonWithDefaults(
                    context = context,
                    label = "Open",
                    action = ActionDispatcher(this, 1, primary),
                ))
            } else {
                actions.addView(ViewFactory.createButtonWithDefaults(
                    context = context,
                    label = "More\u2026",
                    action = ActionDispatcher(this, 2, model),
                ))
            }
            detailsContainer.addView(actions, ViewFactory.linearParams(context = context, top = 10))
            // Returning here keeps the label fallback below from rendering under the full layout.
            return
        }
        // The fallback runs when the card is null or has no data. The first label uses the primary
        // text colour and the rest use the secondary one.
        CallerLabels.labelsFor(model).forEachIndexed { index, label ->
            detailsContainer.addView(
                TextViews.create(
                    context,
                    label,
                    TextStyle2.Footnote,
                    if (index == 0) theme.textPrimary else theme.textSecondary,
                ).apply {
                    // Each label is limited to three lines, ending in an ellipsis.
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                },
            )
        }
        detailsContainer.addView(
            PlaceholderView(context, 0, 12, 7).apply {
                layoutParams = ViewFactory.linearParams(
                    height = UiHelpers.applyDimension(context, 1, 12f).toInt(),
                    context = context,
                    top = 6,
                )
            },
        )
    }

    /**
     * Shown when the number matched no record: a heading plus at most two buttons that start
     * creating something for this call.
     */
    private fun renderUnknownAsk(model: InCallModel) {
        detailsContainer.addView(
            ViewFactory.createTextWithEllipsis(
                context,
                "Not in Odoo",
                TextStyle2.Headline,
                theme.textPrimary,
                0,
            ),
        )
        val group = FlowLayout(context, 8, 1)
        // Action items are built from an empty text and a null argument, then filtered to the
        // CREATE group. Any exception gives an empty list, and an empty list, whether from an
        // exception or from filtering, falls back to a single "New lead" action.
        val createActions = runCatching {
            ActionHelper.buildItems(ActionHelper.buildActionState(context, "", null))
                .filter { it.group == SuggestionGroup.CREATE }
                .take(4)
        }.getOrDefault(emptyList()).ifEmpty {
            listOf(ActionItem(SuggestionKind.NEW_LEAD, "New lead", SuggestionGroup.CREATE, "lead"))
        }
        // Only the first two actions become buttons, and the first is drawn selected. The label
        // replace is case-sensitive, so a label such as "New follow-up call" becomes "Activity
        // call".
        createActions.take(2).forEachIndexed { index, action ->
            group.addView(ViewFactory.createButtonWithDefaults(
                context = context,
                label = action.label.replace("New follow-up", "Activity", false),
                selected = index == 0,
                action = ActionRunnable2(action, this, model, 0),
            ))
        }
        detailsContainer.addView(group, ViewFactory.linearParams(context = context, top = 8))
        // This note appears only when pastLoading is exactly true. A null card or a null flag
        // skips it.
        if (model.card?.pastLoading == true) {
            detailsContainer.addView(
                ViewFactory.createTextWithEllipsis(
                    context,
                    "Checking older records\u2026",
                    TextStyle2.Caption,
                    theme.textSecondary,
                    0,
                ),
                ViewFactory.linearParams(context = context, top = 6),
            )
        }
    }

    /**
     * Shown while the number is not yet known. It may also offer a button to request the
     * call-screening role.
     */
    private fun renderProbe() {
        detailsContainer.addView(
            ViewFactory.createTextWithEllipsis(
                context,
                "Reading the number\u2026",
                TextStyle2.Footnote,
                theme.textSecondary,
                0,
            ),
        )
        // The role API exists only from API 29. Below that, and whenever there is no role manager
        // or the role is unavailable, the status is UNAVAILABLE.
        val roleStatus = if (Build.VERSION.SDK_INT >= 29) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            when {
                roleManager == null -> CallRoleStatus.UNAVAILABLE
                !CompatApi.isCallScreeningAvailable(roleManager) -> CallRoleStatus.UNAVAILABLE
                CompatApi.isCallScreeningHeld(roleManager) -> CallRoleStatus.HELD
                else -> CallRoleStatus.NOT_HELD
            }
        } else {
            CallRoleStatus.UNAVAILABLE
        }
        // The button appears only for NOT_HELD. When the role is already held or cannot be
        // requested, only the waiting text shows.
        if (roleStatus == CallRoleStatus.NOT_HELD) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an Activity, as this card's themed context may be.
            detailsContainer.addView(
                ViewFactory.createButtonWithDefaults(
                    context = context,
                    label = "Allow call detection",
                    selected = true,
                    action = { context.startActivity(Intent(context, CallRoleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                ),
                ViewFactory.linearParams(
                    width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    height = ViewGroup.LayoutParams.WRAP_CONTENT,
                    context = context,
                    top = 6,
                ),
            )
        }
    }

    /**
     * Shown for NO_PERMISSION: an explanation plus an "Allow" button that hands over to the
     * overlay manager's permission activity.
     */
    private fun renderAskPermission() {
        detailsContainer.addView(
            ViewFactory.createTextWithEllipsis(
                context,
                "To know who you are calling, Quick Capture needs the call-log permission.",
                TextStyle2.Footnote,
                theme.textSecondary,
                0,
            ),
        )
        detailsContainer.addView(
            ViewFactory.createButtonWithDefaults(
                context = context,
                label = "Allow",
                action = { CallOverlayManager.openPermissionActivity(context) },
            ),
            ViewFactory.linearParams(
                width = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
                context = context,
                top = 6,
            ),
        )
    }

}

/**
 * Returns the string, or null when it is empty or only whitespace, so ?: chains and listOfNotNull
 * in this file skip blank values the same way they skip nulls.
 */
private fun String.takeIfNotBlank(): String? = this.takeIf { !it.isBlank() }
