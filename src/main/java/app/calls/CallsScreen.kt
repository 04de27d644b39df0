/*
 * Builds one of two pages, chosen by the constructor: a call history list (kind 0) or a form for
 * editing a reply template (kind 1). The untyped primary and secondary slots change meaning with
 * the kind. In the editor they hold the reply id and the page title. In the history page they end
 * up holding the re-render closure and the "older calls" action. The history page keeps its state
 * in Ref boxes: the loaded calls, the filter, the search text, and the loading and exhausted
 * flags. Those boxes are shared by the search and chip callbacks, loadMore's coroutine loader,
 * renderCalls and a pump task. The pump task is posted after every render and is also triggered by
 * scrolling.
 */
package app.calls

import android.Manifest
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ActivityHolder
import app.menu.ModelLabels
import app.dispatch.AppServices
import app.rules.Language
import app.ui.AssistantUi
import app.ui.BlockLayout
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui.PermissionUtils

import app.ui.WidgetKit
import app.ui3.AlertBanner
import app.ui3.ChipButton
import app.ui3.ChipGroupView
import app.ui3.HeaderBar
import app.ui3.LabeledEditField
import app.ui3.SearchBarView
import app.ui3.TaskRunner
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.Tone
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.QuickCreateMenus
import app.action.ContactViews as ViewFactory
import com.synoria.capture.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Shared by the call history (kind 0) and the quick-reply editor (kind 1). */
class CallsScreen : Page {
    /**
     * Fixed by the constructor. getTitle and build test only for 0, so any other value takes the
     * editor path.
     */
    val kind: Int
    /**
     * In the editor this holds the reply id, or null for a new reply. In the history page it
     * starts as a no-op lambda and buildCallHistory replaces it with the re-render closure. The
     * search bar and chip callbacks cast it to () -> Any?, so it must hold a function whenever
     * they fire.
     */
    var primary: Any?
    var secondary: Any?

    constructor() : super() {
        // Both slots start as empty lambdas. Callbacks that cast them to functions therefore do
        // nothing, rather than fail, until buildCallHistory installs the real actions.
        kind = 0
        primary = {}
        secondary = {}
    }

    /**
     * A null replyId means a new reply. The title goes into secondary, where getTitle and the
     * header bar read it back as a String.
     */
    constructor(replyId: String?) : super() {
        kind = 1
        primary = replyId
        secondary = if (replyId == null) "New reply" else "Edit reply"
    }

    /**
     * For any kind other than 0 this casts secondary to String, so it relies on the editor
     * constructor having stored the title there.
     */
    override fun getTitle(): String
        = when (kind) {
            0 -> "Call history"
            else -> secondary as String
        }

    override fun build(host: Navigator): View = when (kind) {
        0 -> buildCallHistory(host)
        else -> buildEditor(host)
    }

    /**
     * Looks up the template whose id matches replyId. If replyId is null or matches nothing,
     * original stays null: the form starts empty and no Delete button is added. The title still
     * says "Edit reply" whenever an id was given.
     */
    private fun buildEditor(host: Navigator): View {
        val context = host.context
        val replyId = primary as String?
        val original = if (replyId != null) {
            AppServices.replyStore().getTemplates().firstOrNull { it.id == replyId }
        } else {
            null
        }
        // The header bar is the returned page. Its content column receives every field and button
        // below, in the order they are added.
        val headerBar = HeaderBar(context, secondary as String, MenuAction(host, 29))
        val layout = headerBar.content

        val nameField = LabeledEditField(context, "Name (only you see it)")
        // Falls back to an empty name when there is no original.
        nameField.edit.setText(original?.title ?: "")
        layout.addView(nameField, ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 0))

        // Makes one edit field per Language value, pre-filled with that language's variant or
        // empty. The whole map, blank fields included, goes to the preview and save actions, so
        // each of them sees every language.
        val fields = Language.values().associateWith { language ->
            val field = LabeledEditField(context, language.label + " text", 16385, 4)
            field.edit.setText(original?.variants?.get(language) ?: "")
            field
        }
        // associateWith keeps insertion order, so the fields appear in the order of
        // Language.values().
        for ((_, field) in fields) {
            layout.addView(field, ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 12))
        }

        layout.addView(
            ViewFactory.createText(
                context,
                "Write at least one language. {name} is the customer's first name, {company} their company, {product} what they asked about, {me} your name. [text in brackets] is dropped when its placeholder is empty.",
                TextStyle2.Footnote,
                true
            ),
            ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 8)
        )

        // The preview panel starts hidden (GONE). PreviewAction receives the panel together with
        // every language field.
        val toneLayout = ToneLayout(context, Tone.Info, 12)
        toneLayout.visibility = 8
        layout.addView(toneLayout, ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 12))
        layout.addView(
            ButtonFactory.secondary(context, "Preview", null, PreviewAction(toneLayout, fields, context)),
            ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 12)
        )
        // Save receives this screen, the name field and all language fields, so it reads the text
        // at click time rather than now.
        layout.addView(
            ButtonFactory.primary(context, "Save", null, ReplyActions(this, nameField, fields, host, 18)),
            ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 12)
        )
        // Deletion is offered only for a template that was actually found in the store.
        if (original != null) {
            layout.addView(
                ButtonFactory.danger(context, "Delete this reply", null, TaskRunner(original, 11, host)),
                ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 8)
            )
        }
        return headerBar
    }

    /**
     * createSection returns the header page as primary and its content column as secondary. The
     * overlay status ordinal then decides what the page shows. Ordinals 0 and 2 always return
     * early with only a notice, plus a button for 2. Ordinal 1 returns early only when the
     * call-log permission is missing. Only 3, or 1 with the permission granted, reaches the list.
     */
    private fun buildCallHistory(host: Navigator): View {
        val context = host.context
        val settingsViewBuilder = WidgetKit(context)
        val parts = settingsViewBuilder.createSection("Call history", NavAction(host, 2), true)
        val page: View = parts.primary as HeaderBar
        val content = parts.secondary

        when (CallOverlayManager.getStatus(context).ordinal) {
            0 -> {
                addNotice(
                    content, context, settingsViewBuilder,
                    "This version of the app was built without phone-call features. Install the standard build to see your calls here.",
                    Tone.Info
                )
                return page
            }
            // checkSelfPermission returns 0 when the permission is granted. In that case the
            // branch does nothing and control falls through to build the list.
            1 -> if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != 0) {
                addNotice(
                    content, context, settingsViewBuilder,
                    "To list your calls, Android needs to let this app read the call log. It stays on this phone.",
                    Tone.Info
                )
                content.addView(
                    settingsViewBuilder.createButton("Allow log", true, false) { PermissionUtils.requestPermissionsOrSettings(context, Manifest.permission.READ_CALL_LOG) },
                    settingsViewBuilder.createLayoutParams(top = 12)
                )
                return page
            }
            2 -> {
                addNotice(
                    content, context, settingsViewBuilder,
                    CallOverlayManager.getStatusText(context) + ". Android asks you once; the call log is read on this phone only.",
                    Tone.Warning
                )
                content.addView(
                    settingsViewBuilder.createButton("Allow", true, false) { CallOverlayManager.openPermissionActivity(context) },
                    settingsViewBuilder.createLayoutParams(top = 12)
                )
                return page
            }
            // Any ordinal outside 0–3 throws instead of building a partial page.
            3 -> Unit
            else -> throw NoWhenBranchMatchedException()
        }

        // The Ref boxes let the lambdas, loader, renderer and pump share and mutate the same
        // values. oldestSeen starts at Long.MAX_VALUE, which is above any real call start time,
        // and is handed to the loader.
        val reader = CallOverlayManager.callLogReader(context)
        val calls = ArrayList<RuleMatch>()
        val oldestSeen = Ref.LongRef().apply {
            element = Long.MAX_VALUE
        }
        val exhausted = Ref.BooleanRef()
        val loading = Ref.BooleanRef()
        val filterMode = Ref.IntRef()
        val query = Ref.ObjectRef<String>().apply {
            element = ""
        }
        // This cache is handed only to the pump task (ScreenActionTask).
        val lookupCache = HashMap<Any?, Any?>()
        DesignSettings.getThemeColorsFor(context)

        // A null search text is stored as "". Each change then calls primary, which redraws the
        // list from the calls already loaded, without reading the log again.
        content.addView(
            SearchBarView(context, "Search name or number") { text -> query.element = text.orEmpty(); (primary as () -> Any?)() },
            settingsViewBuilder.createLayoutParams(top = 4)
        )
        // Chip indexes match filterCalls: 0 All, 1 Missed, 2 Unknown numbers. An empty selection
        // falls back to 0.
        val chipGroupView = ChipGroupView(
            context,
            listOf("All", "Missed", "Unknown numbers"),
            setOf(0),
            false
        ) { picked -> filterMode.element = picked.firstOrNull() ?: 0; (primary as () -> Any?)() }
        content.addView(chipGroupView, settingsViewBuilder.createLayoutParams(top = 8))

        // A vertical column that renderCalls clears and refills on every redraw.
        val listView = LinearLayout(context)
        listView.orientation = 1
        content.addView(listView)

        // A tap invokes secondary. The button stays hidden until renderCalls shows it, which it
        // does whenever the log is not yet exhausted.
        val olderButton = ButtonFactory.chip(context, "Older calls", null) { (secondary as () -> Any?)() }
        content.addView(olderButton, settingsViewBuilder.createLayoutParams(top = 8))
        olderButton.visibility = 8

        // pump is filled last because ScreenActionTask receives the pump box itself. primary and
        // secondary must be assigned before loadMore runs, so that anything the loader triggers
        // finds real actions rather than the constructor's no-ops.
        val pump = Ref.ObjectRef<Any?>()
        this.primary = {
            renderCalls(
                listView, loading, context, calls, olderButton, exhausted,
                filterMode, query, this, host, settingsViewBuilder, pump
            )
        }
        secondary = CallPanelLaunch(
            loading, exhausted, olderButton, host, oldestSeen, filterMode, query, reader,
            context, calls, listView, this, settingsViewBuilder, pump
        )
        pump.element = ScreenActionTask(
            Ref.BooleanRef(), context, host, calls, filterMode, query, lookupCache, pump,
            reader, listView, loading, olderButton, exhausted, this, settingsViewBuilder
        )
        val scrollListener = ScrollPumpListener(pump)
        // The scroll listener is registered only while the page is attached and removed on detach,
        // so the tree observer stops calling the pump after the page leaves the window.
        page.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
            }
        })
        // Starts the first load right away. The button label switches to "Loading..." until the
        // loader updates it.
        loadMore(
            loading, exhausted, olderButton, host, oldestSeen, filterMode, query, reader,
            context, calls, listView, this, settingsViewBuilder, pump
        )
        return page
    }

    companion object {
        @JvmStatic
        fun renderCalls(
            listView: LinearLayout,
            loading: Ref.BooleanRef,
            context: Context,
            allCalls: ArrayList<RuleMatch>,
            olderButton: ChipButton,
            exhausted: Ref.BooleanRef,
            filterMode: Ref.IntRef,
            query: Ref.ObjectRef<String>,
            screen: CallsScreen,
            host: Navigator,
            settingsViewBuilder: WidgetKit,
            pump: Ref.ObjectRef<Any?>
        ) {
            listView.removeAllViews()
            val filteredCalls = filterCalls(allCalls, filterMode, query)
            if (filteredCalls.isEmpty() && !loading.element) {
                listView.addView(
                    BlockLayout(
                        context, R.drawable.ic_phone,
                        if (allCalls.isEmpty()) "No calls yet" else "Nothing matches",
                        if (allCalls.isEmpty()) "Calls of this phone show up here, with the matching Odoo records." else "Try another filter or word.",
                        null, null
                    )
                )
            }
            for (ruleMatch in filteredCalls) {
                val call = ruleMatch.call
                val row = ruleMatch.row
                val lookup = ruleMatch.lookup
                val itemContext = host.context
                val themeColors = DesignSettings.getThemeColorsFor(itemContext)
                val match = lookup?.firstMatch()
                val card = ToneLayout(itemContext, null, 12)

                // The name falls back in this order: cached contact name, the first lookup match's
                // non-blank name, the formatted number, then "Private number".
                var name = row.cachedName
                if (name.isBlank()) {
                    name = match?.name?.takeIf { it.isNotBlank() } ?: (call.number?.let { PhoneNumbers.formatNumber(it) } ?: "Private number")
                }
                card.addView(TextStyles.createStyledText(itemContext, name, TextStyle2.SubheadStrong, themeColors.primaryText))

                // Missed calls show "Missed" whatever their direction. Other calls show the
                // direction label with its first letter capitalised.
                val direction = if (call.missed) "Missed" else call.direction.label().replaceFirstChar { it.uppercase() }
                val simLabel = SimSupport.simLabelForNumber(
                    itemContext,
                    CallLogReader(itemContext).settings(),
                    call.accountId
                )
                val simPart = simLabel?.let { " - $it" } ?: ""
                val kindPart = direction + simPart
                val number = call.number
                // The number is shown separately only when the name is not already that number.
                // With no cached name and no match, the name is the formatted number, so
                // numberPart stays empty.
                val numberPart = if (number != null && name != PhoneNumbers.formatNumber(number)) {
                    PhoneNumbers.formatNumber(number) + " - "
                } else {
                    ""
                }
                // Zero-length calls, such as missed ones, get no duration part.
                val durationPart = if (call.durationSec > 0) " - " + SimSupport.formatDuration(call.durationSec) else ""

                // Relative time uses whole-second buckets. 150 s gives "2 min ago" and 7300 s
                // gives "2 h ago". From 6 h (21600 s) on, it shows a day label plus HH:mm. A start
                // time in the future gives negative seconds, which falls into "just now".
                val currentTimeMillis = System.currentTimeMillis()
                val date = call.startedAt
                val zone = ZoneId.systemDefault()
                val seconds = (currentTimeMillis - date) / 1000
                val whenText = if (seconds < 60L) {
                    "just now"
                } else if (seconds < 3600L) {
                    "${seconds / 60} min ago"
                } else if (seconds < 21600L) {
                    "${seconds / 3600} h ago"
                } else {
                    val time = Instant.ofEpochMilli(date).atZone(zone)
                    val today = Instant.ofEpochMilli(currentTimeMillis).atZone(zone).toLocalDate()
                    val day = time.toLocalDate()
                    val dayText = if (day == today) {
                        "Today"
                    } else if (day == today.minusDays(1L)) {
                        "Yesterday"
                    } else {
                        // Dates older than yesterday use an English "d MMM" format, for example "3
                        // Mar", followed by the time.
                        time.toLocalDate().format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
                    }
                    dayText + " " + time.format(DateTimeFormatter.ofPattern("HH:mm"))
                }
                // The info line takes the error colour for missed calls and the secondary colour
                // otherwise.
                card.addView(
                    TextStyles.createStyledText(
                        itemContext,
                        numberPart + kindPart + durationPart + " - " + whenText,
                        TextStyle2.Footnote,
                        if (call.missed) themeColors.errorText else themeColors.secondaryText
                    )
                )

                // Order of the status checks: no number means private. A null lookup means the
                // lookup is still pending. After that come found matches, then the specific
                // failure statuses.
                if (call.number == null) {
                    addStatusLine(card, itemContext, themeColors, "Private number", false)
                } else if (lookup == null) {
                    addStatusLine(card, itemContext, themeColors, "Checking Odoo...", false)
                } else if (lookup.isFound) {
                    // Groups the matches by kind and renders each group through
                    // PropertyMapper(17). This summary is the one highlighted line. A second line
                    // joins record title, title (falling back to name) and stage, skipping any
                    // blank parts.
                    val groups = lookup.matches.groupBy { it.kind }
                    addStatusLine(
                        card, itemContext, themeColors,
                        "In Odoo: " + groups.entries.joinToString(" - ") { PropertyMapper(17).invoke(it) as CharSequence },
                        true
                    )
                    if (match != null) {
                        val recordTitle = ModelLabels.formatRecordTitle(match.recordId, match.kind.model)
                        val title = match.title.ifBlank { match.name }
                        addStatusLine(
                            card, itemContext, themeColors,
                            listOf(recordTitle, title, match.stage).filter { it.isNotBlank() }.joinToString(" - "),
                            false
                        )
                    }
                } else {
                    val status = lookup.status
                    if (status == LookupStatus.NOT_FOUND) {
                        addStatusLine(card, itemContext, themeColors, "Not in Odoo", false)
                    } else if (status == LookupStatus.OFFLINE) {
                        addStatusLine(card, itemContext, themeColors, "Odoo is not reachable", false)
                    } else if (status == LookupStatus.NOT_CONNECTED) {
                        addStatusLine(card, itemContext, themeColors, "Log in to Odoo to see who this is", false)
                    } else {
                        addStatusLine(card, itemContext, themeColors, "Could not ask Odoo", false)
                    }
                }

                val callNumber = call.number
                // Uses the typeId of the first new record from the current activity, but only when
                // a workspace is active. Any exception or missing value gives "lead". The menu
                // label is computed separately, also falls back to "lead", and is lowercased.
                val defaultModel = runCatching {
                    ActivityHolder.instance
                        ?.takeIf { it.getWorkspaceState().getActiveWorkspace() != null }
                        ?.getDistinctNewRecords()
                        ?.firstOrNull()
                        ?.typeId
                }.getOrNull() ?: "lead"
                val modelLabel = runCatching { QuickCreateMenus.getDefaultModelName() }.getOrDefault("lead").lowercase()

                val flowLayout = FlowLayout(itemContext, AssistantUi.dpToPx(itemContext, 6), 0)
                // Calls without a number get no action row at all.
                if (callNumber != null) {
                    val menuItems = ArrayList<Pair<String, Any>>()
                    // makeButton is called with a label and an action, and its result is cast to
                    // View or TextView.
                    val makeButton = PairActionLambda(itemContext, 1)
                    flowLayout.addView(makeButton("Call", ContactActionTask(callNumber, screen, itemContext, 0)) as View)
                    flowLayout.addView(makeButton("WhatsApp", ContactActionTask(callNumber, screen, itemContext, 1)) as View)
                    // The button is created with a do-nothing action, which the click listener
                    // then replaces. The listener carries the call.
                    val odooButton = makeButton("Odoo \u25be", o5.a_2 { Unit }) as TextView
                    odooButton.setOnClickListener(ActionClickListener(host, 2, call))
                    flowLayout.addView(odooButton)
                    // Menu order: "Add call note" always comes first. The after-call sheet appears
                    // only when the lookup found something, and "Plan activity" only when there is
                    // also a first match. "Create …" always comes last.
                    menuItems.add("Add call note" to ActionDispatcher(host, 12, call))
                    if (lookup != null && lookup.isFound) {
                        menuItems.add("After-call sheet" to ActionRunnable2(itemContext, call, lookup, 4))
                        if (match != null) {
                            menuItems.add("Plan activity" to ActionDispatcher(match, 13, host))
                        }
                    }
                    menuItems.add("Create $modelLabel" to CrmTask(callNumber, itemContext, defaultModel, call, host))
                    val moreButton = makeButton("\u22ef", o5.a_2 { Unit }) as TextView
                    moreButton.contentDescription = "More actions"
                    moreButton.setOnClickListener(ActionClickListener(itemContext, 1, menuItems))
                    flowLayout.addView(moreButton)
                    card.addView(flowLayout, AssistantUi.createTopMarginParams(itemContext, 8))
                }
                // Keeps the drawn card on its match entry.
                ruleMatch.view = card
                listView.addView(card, settingsViewBuilder.createLayoutParams(top = 8))
            }
            // "Older calls" stays visible until the log is marked exhausted.
            olderButton.visibility = if (exhausted.element) 8 else 0
            // Posting defers the pump until after this layout pass.
            listView.post(DispatchRunnable3(pump, 1))
        }

        @JvmStatic
        fun loadMore(
            loading: Ref.BooleanRef,
            exhausted: Ref.BooleanRef,
            olderButton: ChipButton,
            host: Navigator,
            oldestSeen: Ref.LongRef,
            filterMode: Ref.IntRef,
            query: Ref.ObjectRef<String>,
            reader: CallLogReader,
            context: Context,
            calls: ArrayList<RuleMatch>,
            listView: LinearLayout,
            screen: CallsScreen,
            settingsViewBuilder: WidgetKit,
            pump: Ref.ObjectRef<Any?>
        ) {
            if (!loading.element && !exhausted.element) {
                loading.element = true
                olderButton.setLabel("Loading...")
                host.scope.launch(
                    block = CallHistoryLoader(
                        exhausted, oldestSeen, loading, olderButton, filterMode, query, reader,
                        context, calls, listView, screen, host, settingsViewBuilder, pump
                    )
                )
            }
        }

        @JvmStatic
        fun addNotice(
            linearLayout: LinearLayout,
            context: Context,
            settingsViewBuilder: WidgetKit,
            text: String,
            tone: Tone
        ) {
            linearLayout.addView(
                AlertBanner(context, tone, text, null, null),
                settingsViewBuilder.createLayoutParams(top = 8)
            )
        }

        @JvmStatic
        fun filterCalls(
            calls: ArrayList<RuleMatch>,
            filterMode: Ref.IntRef,
            query: Ref.ObjectRef<String>
        ): ArrayList<RuleMatch> {
            val result = ArrayList<RuleMatch>()
            for (ruleMatch in calls) {
                val passes = when (filterMode.element) {
                    1 -> ruleMatch.call.missed
                    2 -> !ruleMatch.row.isKnown()
                    else -> true
                }
                val needle = query.element.lowercase()
                if (!passes) {
                    continue
                }
                if (needle.isNotEmpty()) {
                    val row = ruleMatch.row
                    val number = row.number
                    val rowName = row.cachedName.lowercase()
                    if (!rowName.contains(needle) && !number.contains(needle)) {
                        val matchName = ruleMatch.lookup?.firstMatch()?.name ?: ""
                        if (!matchName.lowercase().contains(needle)) {
                            val normalized = PhoneNumbers.normalizeNumber(number)
                            // A query without digits must not match every number.
                            val digits = needle.filter { Character.isDigit(it) }.ifEmpty { "\u0000" }
                            if (!normalized.contains(digits)) {
                                continue
                            }
                        }
                    }
                }
                result.add(ruleMatch)
            }
            return result
        }

        @JvmStatic
        fun addStatusLine(
            card: ToneLayout,
            context: Context,
            themeColors: ThemeColors,
            text: String,
            highlighted: Boolean
        ) {
            card.addView(
                TextStyles.createStyledText(
                    context,
                    text,
                    TextStyle2.Footnote,
                    if (highlighted) themeColors.primaryText else themeColors.secondaryText
                ),
                AssistantUi.createTopMarginParams(context, 2)
            )
        }
    }
}
