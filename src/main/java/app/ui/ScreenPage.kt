/*
 * Builds and drives three screens from one page class, choosing by mode in build, onShow and
 * onHide. Mode 0 is a generated task form whose Save button creates the record in Odoo off the
 * main thread. Mode 1 is a daily brief that shows placeholders and hands loading to
 * HomeScreenLoader, with a busy flag that stops overlapping loads. Any other mode is the Insights
 * settings screen, redrawn from InsightsManager's stored state by rebuild after every change. The
 * untyped state field holds a different object for each mode, so each cast of it must match the
 * mode in use.
 */
package app.ui

import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.OdooErrors
import app.capture.model.OdooModels
import app.filter.CardId
import app.guide.EnquirySamples
import app.filter.DashboardRoles
import app.filter.FilterSpec
import app.filter.InsightsManager
import app.home.HomeScreenLoader
import app.home.InsightsScreen
import app.home.ScrimLayout
import app.layout.PageScaffold
import app.ui3.AccentColor
import app.ui3.Accessory
import app.ui3.ChipGroupView
import app.ui3.HeaderBar
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import app.util.ListUtils
import app.util.LoadingViews
import com.synoria.capture.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import overlay.ViewFactory

/**
 * One page for three screens, picked by [mode]: 0 is the new task form,
 * 1 the daily brief and 2 the Insights settings.
 */
class ScreenPage(val mode: Int) : Page() {

    constructor() : this(0)

    lateinit var body: LinearLayout
    lateinit var host: Navigator

    // Daily brief: a load is running.
    var loading = false
    // Insights: the open editor is for a filter that does not exist yet.
    private var editingNew = false
    /**
     * Holds the FormWidget in mode 0 and the ScrimLayout in mode 1. On the Insights screen it
     * holds the FilterSpec being edited, or null when no editor is open; rebuild draws the editor
     * only while it is non-null.
     */
    var state: Any? = null
    private var draftText = ""

    /** Creates the task from [form] in Odoo and goes back; a missing field or a failure shows in [status]. */
    private fun submitTask(host: Navigator, form: FormWidget, status: TextView) {
        // Validation runs before any network work, so an incomplete form never reaches Odoo and
        // only the status text changes.
        if (form.getFirstInvalidView() != null) {
            status.text = "Fill in the required fields first."
            return
        }
        // A form type with no model returns silently, with no message in status.
        val model = form.type.model ?: return
        // Only the first element of the pair from buildValues is sent; the two null arguments are
        // passed as they stand.
        val values = OdooModels.buildValues(form.type, form.getValues(), null, null).first
        host.scope.launch {
            // runCatching inside the IO block turns a failing create into a failed Result, so the
            // exception does not escape the coroutine. The status text or back navigation then
            // runs after withContext returns to the scope's own dispatcher.
            val result = withContext(Dispatchers.IO) { runCatching { host.client.create(model, values) } }
            result.onSuccess { host.back() }.onFailure { status.text = OdooErrors.describeText(it) }
        }
    }

    override fun getTitle(): String = when (mode) {
        0 -> "New task"
        1 -> "Daily brief"
        else -> "Insights"
    }

    /**
     * Mode 0 and mode 1 each return a different root view; every mode other than 0 and 1 falls to
     * the Insights branch.
     */
    override fun build(host: Navigator): View {
        when (mode) {
            0 -> {
                val scaffold = PageScaffold(host)
                // The generated form (mode 1) loads the task's fields, projects among them.
                val form = FormWidget(scaffold.context, OdooModels.taskModel, null, host.scope, null, FormOptions(emptyList()), 1)
                state = form
                scaffold.rows.addView(form.primaryContainer)
                // The button starts with an empty handler; the real listener is set below, once
                // the status view exists.
                val save = ButtonFactory.primaryButton(scaffold.context, "Save", null) {}
                app.util.ViewFactory.setMargins(save, scaffold.context, top = 18)
                scaffold.rows.addView(save)
                // scaffold.cache sits under the Save button and serves as the status line that
                // submitTask writes into.
                scaffold.rows.addView(scaffold.cache)
                save.setOnClickListener { submitTask(host, form, scaffold.cache) }
                return scaffold.view
            }

            1 -> {
                // host must be set before refresh below, which launches on host.scope.
                this.host = host
                InsightsManager.initialize(host.context)
                val ctx = host.context
                val header = HeaderBar(ctx, "Daily brief", { host.back() },
                    ListUtils.singletonListOf(IconButtons.iconButton(ctx, R.drawable.ic_scan, "Refresh the brief") { refresh(true) }))
                val scrim = ScrimLayout(ctx) { refresh(true) }
                // Stored so refresh can reach the scrim's driver and end its spinner when a second
                // refresh arrives.
                this.state = scrim
                val page = LinearLayout(ctx)
                page.orientation = LinearLayout.VERTICAL
                page.setPaddingRelative(DesignSettings.dpToPx(ctx, 16), DesignSettings.dpToPx(ctx, 8),
                    DesignSettings.dpToPx(ctx, 16), DesignSettings.dpToPx(ctx, 32))
                this.body = page
                scrim.addView(page)
                header.content.addView(scrim, ViewFactory.createLayoutParams(height = -1))
                // Four placeholder rows fill the page until the loader draws the real brief.
                body.addView(LoadingViews.placeholders(ctx, 4), ViewFactory.createLayoutParams())
                refresh(false)
                return header
            }

            else -> {
                this.host = host
                InsightsManager.initialize(host.context)
                val header = HeaderBar(host.context, "Insights", { host.back() })
                this.body = header.content
                rebuild()
                return header
            }
        }
    }

    override fun onShow() {
        when (mode) {
            // The isInitialized checks skip the redraw when onShow comes before build has set
            // body.
            1 -> if (::body.isInitialized) refresh(false)
            2 -> if (::body.isInitialized) rebuild()
            else -> {}
        }
    }

    override fun onHide() {
        when (mode) {
            // Mode 0 disposes its form; the other modes defer to the base onHide.
            0 -> (state as FormWidget?)?.dispose()
            else -> super.onHide()
        }
    }

    fun refresh(forceRefresh: Boolean) {
        if (loading) {
            // A refresh asked for while one is running only ends the spinner.
            if (forceRefresh) (state as ScrimLayout?)?.driver?.finishRefreshDelayed()
            return
        }
        // The flag is set before the launch, so a second call made before the loader starts is
        // already turned away.
        loading = true
        host.scope.launch { HomeScreenLoader(this@ScreenPage, forceRefresh).load() }
    }

    /**
     * Swaps the card at index with the one delta places away, then saves and redraws. Example:
     * cards [A, B, C], index 2, delta -1 gives target 1 and order [A, C, B]. A target outside the
     * list saves nothing and skips the redraw.
     */
    fun moveCard(cards: List<CardId>, index: Int, delta: Int) {
        val reordered = cards.toMutableList()
        val target = delta + index
        if (target >= 0 && target < reordered.size) {
            val card = reordered[index]
            reordered[index] = reordered[target]
            reordered[target] = card
            InsightsManager.store.updateState { it.copy(cards = reordered) }
            rebuild()
        }
    }

    /**
     * Clears body and redraws the whole Insights screen from InsightsManager's stored state. Every
     * control that changes settings saves first and then calls this again, so values captured
     * below are only valid for one drawing.
     */
    fun rebuild() {
        val ctx = host.context
        val theme = DesignSettings.getThemeColorsFor(ctx)
        body.removeAllViews()

        fun spacer(dp: Int) {
            // Adds an empty view one pixel wide whose height is dp converted to pixels; at a
            // density of 2, spacer(16) is 32 pixels tall.
            body.addView(View(ctx), ViewFactory.createLayoutParams(1,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()))
        }

        body.addView(ViewFactory.createTextWithEllipsis(
            ctx, "Numbers from your own Odoo, only for what your user may read. Nothing here changes data in Odoo.",
            TextStyle2.Subhead, theme.secondaryText, 0), ViewFactory.createLayoutParams())

        spacer(16)
        val openCard = SettingsRow(ctx, "Open Insights",
            icon = R.drawable.ic_grid,
            tint = AccentColor.Purple, accessory = StateFlag.INACTIVE,
            onClick = { host.navigateTo(InsightsScreen()) })
        val showDashboard = RowGroupView(ctx)
        showDashboard.addRow(openCard)
        body.addView(showDashboard)

        spacer(16)
        val roles = DashboardRoles.all
        body.addView(ViewFactory.createTextWithEllipsis(
            ctx, "Start from the set for", TextStyle2.SubheadStrong, theme.primaryText, 0),
            ViewFactory.createLayoutParams(context = ctx, bottom = 6))

        val roleLabels = roles.map { it.label }
        // The stored presetId wins. Without one, the key comes from the user's roles. If no role
        // matches, indexOfFirst gives -1 and the first chip is selected.
        val chosen = roles.indexOfFirst {
            it.key == (InsightsManager.store.loadState().presetId
                ?: DashboardRoles.forRoles(InsightsManager.getRoles()).key)
        }
        // The selection callback gets a collection of indices and uses only its first.
        val roleSelection = ChipGroupView(ctx, roleLabels, setOf(if (chosen < 0) 0 else chosen), false) { i ->
            InsightsManager.store.updateState { it.copy(presetId = roles[i.first()].key) }
            rebuild()
        }
        body.addView(roleSelection, ViewFactory.createLayoutParams())
        spacer(16)

        val activeNow = InsightsManager.getCards()
        val cardsGroup = RowGroupView(ctx,
            "Cards", "Switch a card on or off; use the arrows to move it. The order is the order on the screen.")
        // Active cards keep their saved order and all inactive cards follow in enum order.
        // Example: active [C, A] out of [A, B, C] gives rows C, A, B.
        val orderedCards = activeNow + (CardId.values().toList() - activeNow.toSet())
        orderedCards.forEach { card ->
            val on = card in activeNow
            val cardRow = SettingsRow(ctx, card.label, card.description,
                icon = R.drawable.ic_check, tint = AccentColor.Green,
                accessory = Accessory.ToggleState(on) { enabled ->
                    val next = if (enabled) activeNow + card else activeNow - card
                    InsightsManager.store.updateState { it.copy(cards = next) }
                    rebuild()
                })
            cardsGroup.addRow(cardRow)
            if (on) {
                // This index is the card's position among active cards only, which is the position
                // moveCard works on.
                val index = activeNow.indexOf(card)
                val move = LinearLayout(ctx)
                move.orientation = LinearLayout.HORIZONTAL
                move.setPaddingRelative(DesignSettings.dpToPx(ctx, 58), 0,
                    DesignSettings.dpToPx(ctx, 12), DesignSettings.dpToPx(ctx, 6))
                // The first active card gets no Move up button and the last gets no Move down, so
                // moveCard is only offered moves inside the list.
                if (index > 0) move.addView(ViewFactory.createButton(ctx, "Move up", false) { moveCard(activeNow, index, -1) },
                    ViewFactory.createLayoutParams(-2, -2, ctx, end = 8))
                if (index < activeNow.size - 1) move.addView(ViewFactory.createButton(ctx, "Move down", false) { moveCard(activeNow, index, 1) },
                    ViewFactory.createLayoutParams(-2, -2))
                cardsGroup.addRow(move)
            }
        }
        body.addView(cardsGroup)
        spacer(16)

        val allCompaniesCard = RowGroupView(ctx,
            "Companies", "With several companies the cards follow the company chip. Switch this on to add them all together.")
        val allCompaniesSwitch = SettingsRow(ctx, "All my companies together",
            icon = R.drawable.ic_person,
            tint = AccentColor.Blue,
            accessory = Accessory.ToggleState(InsightsManager.store.loadState().allCompanies) { on ->
                InsightsManager.store.updateState { it.copy(allCompanies = on) }
            })
        allCompaniesCard.addRow(allCompaniesSwitch)
        body.addView(allCompaniesCard)
        spacer(16)

        val filtersGroup = RowGroupView(ctx,
            "Quick filters", "One-tap lists on the Insights screen.")
        // listOfNotNull drops each absent part of the summary. Example: priorityMin 2, blank city,
        // untouchedDays 7, mineOnly true and the other flags off give the kind label, then
        // "priority 2+ · not changed for 7 days · mine".
        InsightsManager.getFilters().forEach { filter ->
            val tokens = listOfNotNull(
                filter.kind.label,
                filter.priorityMin.takeIf { it > 0 }?.let { "priority $it+" },
                filter.city.takeIf { it.isNotBlank() }?.let { "in $it" },
                filter.untouchedDays.takeIf { it > 0 }?.let { "not changed for $it days" },
                if (filter.mineOnly) "mine" else "everyone's",
                if (filter.archivedOnly) "archived" else null,
                filter.stageContains.takeIf { it.isNotBlank() }?.let { "stage \"$it\"" },
                if (filter.overdueOnly) "overdue" else null)
            filtersGroup.addRow(SettingsRow(ctx, filter.name,
                tokens.joinToString(" · "),
                icon = R.drawable.ic_list,
                tint = AccentColor.Gray, accessory = StateFlag.INACTIVE,
                onClick = {
                    editingNew = false
                    state = filter
                    rebuild()
                }))
        }
        body.addView(filtersGroup)
        val addFilter = ButtonFactory.secondaryButton(ctx, "New filter", R.drawable.ic_plus) {
            editingNew = true
            // A new filter starts as FilterSpec(""), and editingNew hides the Delete button.
            state = FilterSpec("")
            rebuild()
        }
        body.addView(addFilter, ViewFactory.createLayoutParams(context = ctx, top = 8))

        (state as FilterSpec?)?.let { original ->
            var edited = original
            val editor = LinearLayout(ctx)
            editor.orientation = LinearLayout.VERTICAL
            editor.background = ThemedViews.roundedBackground(ctx, theme.surface, 8, theme.outline)
            editor.setPaddingRelative(DesignSettings.dpToPx(ctx, 14), DesignSettings.dpToPx(ctx, 14),
                DesignSettings.dpToPx(ctx, 14), DesignSettings.dpToPx(ctx, 14))
            editor.addView(ViewFactory.createTextWithEllipsis(
                ctx, if (editingNew) "New quick filter" else "Edit quick filter", TextStyle2.Headline, theme.primaryText, 0))

            val name = LabeledEditField(ctx, "Name")
            name.text = edited.name
            name.observeText { next -> edited = edited.copy(name = next) }
            editor.addView(name, ViewFactory.createLayoutParams(context = ctx, top = 8))

            val kindChoices = FilterSpec.defaultKinds
            editor.addView(ViewFactory.createTextWithEllipsis(ctx, "What", TextStyle2.SubheadStrong, theme.primaryText, 0),
                ViewFactory.createLayoutParams(context = ctx, top = 10, bottom = 4))
            // A kind missing from defaultKinds shows the first chip, while edited keeps the old
            // kind until a chip is tapped.
            val kindIndex = kindChoices.indexOf(edited.kind)
            val kind = ChipGroupView(ctx, kindChoices.map { it.label }, setOf(if (kindIndex < 0) 0 else kindIndex), false) { i ->
                edited = edited.copy(kind = kindChoices[i.first()])
            }
            editor.addView(kind, ViewFactory.createLayoutParams())

            editor.addView(ViewFactory.createTextWithEllipsis(ctx, "Priority", TextStyle2.SubheadStrong, theme.primaryText, 0),
                ViewFactory.createLayoutParams(context = ctx, top = 10, bottom = 4))
            val priorityChoices = listOf("Any", "Medium+", "High+", "Top")
            // The chip index and priorityMin are the same number. A stored 5 is shown on chip 3,
            // "Top", but stays 5 unless a chip is tapped.
            val priority = ChipGroupView(ctx, priorityChoices, setOf(edited.priorityMin.coerceIn(0, 3)), false) { i ->
                edited = edited.copy(priorityMin = i.first())
            }
            editor.addView(priority, ViewFactory.createLayoutParams())

            val city = LabeledEditField(ctx, "City (optional)")
            city.text = edited.city
            city.observeText { next -> edited = edited.copy(city = next) }
            editor.addView(city, ViewFactory.createLayoutParams(context = ctx, top = 10))

            editor.addView(ViewFactory.createTextWithEllipsis(ctx, "Not changed in Odoo for", TextStyle2.SubheadStrong, theme.primaryText, 0),
                ViewFactory.createLayoutParams(context = ctx, top = 10, bottom = 4))
            val daysChoices = listOf(0, 3, 5, 7, 14, 30)
            // A value not in daysChoices, such as 10, shows "Any time" but stays 10 in edited
            // until a chip is tapped.
            val daysIndex = daysChoices.indexOf(edited.untouchedDays)
            val days = ChipGroupView(ctx, daysChoices.map { days -> if (days == 0) "Any time" else "$days days" },
                setOf(if (daysIndex < 0) 0 else daysIndex), false) { i ->
                edited = edited.copy(untouchedDays = daysChoices[i.first()])
            }
            editor.addView(days, ViewFactory.createLayoutParams())

            // Chip 0 means mineOnly is true and chip 1 means it is false.
            val owner = ChipGroupView(ctx, listOf("Mine", "Everyone's"), setOf(if (!edited.mineOnly) 1 else 0), false) { i ->
                edited = edited.copy(mineOnly = i.first() == 0)
            }
            editor.addView(owner, ViewFactory.createLayoutParams(context = ctx, top = 10))

            // Chip 1 sets archivedOnly; chip 0 clears it.
            val archived = ChipGroupView(ctx, listOf("Open", "Archived (lost, refused)"), setOf(if (edited.archivedOnly) 1 else 0), false) { i ->
                edited = edited.copy(archivedOnly = i.first() == 1)
            }
            editor.addView(archived, ViewFactory.createLayoutParams(context = ctx, top = 10))

            val saveRow = LinearLayout(ctx)
            saveRow.orientation = LinearLayout.HORIZONTAL
            saveRow.addView(ButtonFactory.primaryButton(ctx, "Save", null) {
                // Gets both the spec as it was when opened and the edited copy. For a new filter,
                // original is the fresh FilterSpec("").
                InsightsManager.saveFilter(original, edited)
                // Clearing state closes the editor on the redraw that follows.
                state = null
                rebuild()
            }, ViewFactory.createLayoutParams(0, -2, ctx, end = 8, weight = 1f))
            if (!editingNew) {
                saveRow.addView(ButtonFactory.secondaryButton(ctx, "Delete", null) {
                    InsightsManager.deleteFilter(original)
                    state = null
                    rebuild()
                }, ViewFactory.createLayoutParams(0, -2, ctx, end = 8, weight = 1f))
            }
            saveRow.addView(ButtonFactory.secondaryButton(ctx, "Cancel", null) {
                state = null
                rebuild()
            }, ViewFactory.createLayoutParams(0, -2, weight = 1f))
            editor.addView(saveRow, ViewFactory.createLayoutParams(context = ctx, top = 14))
            body.addView(editor, ViewFactory.createLayoutParams(context = ctx, top = 12))
        }

        // A trailing gap keeps the last control off the bottom edge of the screen.
        spacer(24)
    }

    /** Practice mode: the sample enquiries and the practice leads saved on this screen only. */
    val samples = EnquirySamples()

    /** Redraws the saved practice leads into list, newest last. */
    fun showLeads(kit: WidgetKit, list: LinearLayout) {
        // The list is cleared first, so calling this again redraws the leads instead of adding
        // them twice.
        list.removeAllViews()
        for (lead in samples.leads) {
            list.addView(kit.createText(lead.title, 15f, kit.colors.text, true))
            // Blank parts are dropped before joining. A lead with a contact and an email but no
            // phone shows just those two, separated by one middle dot.
            list.addView(kit.createFootnote(listOf(lead.contact, lead.phone, lead.email).filter { it.isNotBlank() }.joinToString(" \u00b7 "), kit.colors.muted))
        }
    }
}
