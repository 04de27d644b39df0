/*
 * Builds the detail screen for one record, rebuilding the whole view from the page's mutable
 * fields each time `renderContent` runs. `build` must run first: it sets the `lateinit` `host` and
 * loads any record-cache entry for `buildCacheKey`. It then renders that cached or empty state at
 * once and launches `SyncTask` to read the record from Odoo. While a cached copy is showing
 * (`cachedAt` > 0), a staleness footnote appears and `disableWhileStale` turns off the reserved
 * action chips and the stage chip. Taps are handed to task objects such as `DetailScreenActions`,
 * `ActionTask2`, `ErrorReporter`, `ContactActionTask` and `ActivityJsonTask`, each given this page
 * plus a numeric code or payload.
 */
package app.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.activity.htmlToText
import app.activity.stripCodeMarkers
import app.calls.AssistUtils
import app.calls.ContactActionTask
import app.calls.DispatchRunnable
import app.capture.model.OdooClient
import app.feedback.CheckmarkView
import app.media.UiHelpers
import app.menu.ErrorMessages
import app.odoo.sync.StageOption
import app.text2.StringUtils
import app.ui3.AccentColor
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.ChipButton
import app.ui3.IconColor
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ViewState
import app.util.ButtonFactory
import app.company.CompanyScope
import app.util.DesignSettings
import app.util.IconButtons
import app.util.LoadingViews
import app.util.RelativeTimeText
import java.time.ZoneId
import app.view.ViewUtils
import com.synoria.capture.R
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Detail screen for a single Odoo record of the given model, showing its fields, activities and
 * notes, with a link out to the same record in Odoo.
 */
class RecordPage(
    val recordId: Int,
    val companyId: Int,
    val model: String
) : Page() {
    /**
     * The compiled default-argument call form: the record [recordId] of [model], read in the
     * company of [session]; [title], [flag], [extra] and [mask] add nothing.
     */
    constructor(
        model: String,
        recordId: Int,
        @Suppress("UNUSED_PARAMETER") title: String,
        session: OdooClient,
        @Suppress("UNUSED_PARAMETER") flag: Boolean,
        @Suppress("UNUSED_PARAMETER") extra: Any?,
        @Suppress("UNUSED_PARAMETER") mask: Int
    ) : this(recordId, session.companyId, model)

    override fun getTitle() = "Record"

    /**
     * Joins model, id and company with colons, so model crm.lead, record 42 and company 3 give
     * "crm.lead:42:3". Unlike `buildCacheKey`, it has no connection part.
     */
    val cacheKey = "$model:$recordId:$companyId"
    /** The company the record is read in ([companyId]), as the "Open in Odoo" link's loader takes it. */
    val connection: Int get() = companyId

    // The stage list's state under the names its rows' action (ActionTask2 23) uses.
    /** The stage list is open ([showTags]). */
    var expanded: Boolean
        get() = showTags
        set(value) { showTags = value }
    /**
     * Rebuilds every view in `container`, so changes to the fields below show only after this or
     * `renderContent` is called.
     */
    fun render() = renderContent()
    /** True while a cached copy is being replaced, so a stage move waits ([refreshFromOdoo] tells the user). */
    fun isBusy(): Boolean = refreshFromOdoo()
    /** The stages were read from Odoo, not only from the cache ([stageReadDone]). */
    val stagesLoaded: Boolean get() = stageReadDone
    /** The closing stage tapped once and waiting for the confirming tap; 0 when none. */
    var pendingStageId = 0
    /** True while a stage move is being written. */
    var moving = false
    /**
     * Stays null until a cache entry or a fetch supplies it. The title, stage chip, field rows and
     * phone buttons each handle the null case.
     */
    var row: JSONObject? = null
    var notes: List<String> = emptyList()
    var activities: List<JSONObject> = emptyList()
    var description: String? = null
    /**
     * Drawn only while `showTags` is true and a non-blank stage chip exists.
     */
    var tags: List<StageOption>? = null
    var showTags = false
    var collapsed = false
    /**
     * Starts true and is cleared when `build` finds a cache entry. The loading placeholder needs
     * this flag set and `row` null.
     */
    var loading = true
    /**
     * `disableWhileStale` leaves any `ChipButton` enabled unless its label is in this set or
     * equals the current stage name.
     */
    val reservedLabels = setOf("Add Note", "Schedule", "Edit", "Done", "Confirm")
    /**
     * Compared with each activity's "id" to label its chip "Confirm" instead of "Done".
     */
    var userId = 0
    var dirty = false
    var pendingCount = 0
    /**
     * Creation time of the cache entry shown, in epoch milliseconds, since it is measured against
     * `System.currentTimeMillis()`. 0 means no cached copy, and `hasCachedCopy` is derived from
     * that.
     */
    var cachedAt = 0L
    /**
     * Switches the staleness footnote's wording and colour.
     */
    var offline = false
    /**
     * Read once, when the page is constructed, under `CaptureDefaults.lock` and keyed by model and
     * id without the company. Its key becomes the fallback title and its value the placeholder
     * line shown while loading.
     */
    val cachedRecord: KeyValue? = synchronized(CaptureDefaults.lock) {
        CaptureDefaults.DEFAULT_CONFIG["$model:$recordId"] as KeyValue?
    }
    /**
     * Lazy, because `host` is only set in `build`; touching `container` earlier would read an
     * uninitialised `host`.
     */
    private val contentHolder = lazy {
        LinearLayout(host.context).apply { orientation = LinearLayout.VERTICAL }
    }
    val container: LinearLayout get() = contentHolder.value
    /**
     * Set at the end of `build`; until then `showDoneMark` does nothing.
     */
    var root: FrameLayout? = null
    /**
     * While false, the stage list's rows are drawn at 40% opacity.
     */
    var stageReadDone = false
    lateinit var host: Navigator

    /** Briefly shows a checkmark at the top of the page. */
    fun showDoneMark() {
        // Called before `build` has set `root`, this returns without showing anything.
        val frame = root ?: return
        val context = host.context
        val mark = CheckmarkView(context, 40)
        // A 40dp square centred at the top. `root` is a `FrameLayout`, so the mark overlays the
        // scroll view instead of shifting it.
        val params = FrameLayout.LayoutParams(
            DesignSettings.dpToPixels(context, 40),
            DesignSettings.dpToPixels(context, 40),
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        )
        params.topMargin = DesignSettings.dpToPixels(context, 10)
        frame.addView(mark, params)
        // After 1100 ms, a `DispatchRunnable` built from the mark, code 21 and the frame is run on
        // the mark's handler.
        mark.postDelayed(DispatchRunnable(mark, 21, frame), 1100L)
    }

    /** The host's client, limited to this record's company when one is set. */
    fun scopedClient(): OdooClient {
        val client = host.client
        // A `companyId` of 0 or below returns the host client unchanged.
        if (companyId > 0) {
            // The same id list is passed as both arguments of `withCompanies`.
            val ids = CompanyScope(emptyList(), companyId).allowedCompanyIds()
            return client.withCompanies(ids, ids)
        }
        return client
    }

    /**
     * `host` is assigned first because `container`, `renderContent` and the cache lookup all read
     * `host.context`.
     */
    override fun build(host: Navigator): View {
        this.host = host
        // The cache's connection is set before the lookup, and `buildCacheKey` reads the same
        // current connection.
        CacheManager.getRecordCache(host.context).setConnection(ErrorMessages.currentConnection())
        // A hit fills `row`, notes and activities and sets `cachedAt`, so the first render shows
        // the copy as stale with its actions disabled.
        CacheManager.getRecordCache(host.context)
            .get(buildCacheKey())?.let { entry ->
                row = entry.row
                notes = entry.notes
                activities = entry.acts
                loading = false
                cachedAt = entry.createdAt
            }
        (container.parent as? ViewGroup)?.removeView(container)
        // Renders the cached or empty state before the fetch is launched, so the screen is never
        // blank while waiting.
        renderContent()
        fetchRecord()
        val wrapper = FrameLayout(host.context).apply {
            addView(ScrollView(host.context).apply { addView(container) })
        }
        root = wrapper
        return wrapper
    }

    fun fetchRecord() {
        // Passes this page to `SyncTask`, run as the coroutine body on the host's scope.
        host.scope.launch(block = SyncTask(this))
    }

    private val hasCachedCopy get() = cachedAt > 0
    /**
     * Besides returning whether a cached copy is shown, this sets the host title to the updating
     * message in that case; `isBusy` relies on that side effect.
     */
    fun refreshFromOdoo(): Boolean {
        if (hasCachedCopy) host.setTitle("Updating this record from Odoo first")
        return hasCachedCopy
    }
    /**
     * For company 3, model crm.lead and id 42, this is the current connection followed by
     * "|c3|crm.lead|42".
     */
    fun buildCacheKey(): String = "${ErrorMessages.currentConnection()}|c$companyId|$model|$recordId"
    /**
     * Clears `container` and appends, in order: toolbar, title, stage chip with its optional list,
     * staleness footnote, loading placeholder, description, action row, field rows, activities and
     * notes.
     */
    fun renderContent() {
        val context = host.context
        val c = DesignSettings.getThemeColorsFor(context)
        val bg = c.alert
        val card = c.secondary
        val text = c.primary

        val cached = cachedRecord
        val cachedTitle = cached?.key
        val cachedValue = cached?.value
        container.removeAllViews()
        container.setPaddingRelative(
            DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 4), DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 24)
        )
        // Top toolbar: close on the left, open-in-Odoo in the middle, the primary action on the right.
        container.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ChipButton(context, ButtonKind.Text, "Cancel", null, ButtonSize.COMPACT, { DetailScreenActions(1, this@RecordPage)() }),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                // A zero-width, weight-1 spacer takes all free width, pushing the link and "Add
                // Note" to the far end.
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(
                    IconButtons.createIconButton(context, R.drawable.ic_link, "Open in Odoo", c.accent, ActionTask2(this@RecordPage, 22, context)),
                    LinearLayout.LayoutParams(
                        DesignSettings.dpToPixels(context, 48),
                        DesignSettings.dpToPixels(context, 48)
                    )
                )
                addView(
                    ButtonFactory.sizedPrimaryButton(context, "Add Note", ButtonSize.COMPACT, { DetailScreenActions(2, this@RecordPage)() }),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Uses the cached title only while `row` is null. A cached key of "Acme deal" for record
        // 42 shows "Acme deal  #42"; otherwise `formatLabel` gets the id and the possibly null
        // `row`.
        val title = if (row == null && cached != null) "$cachedTitle  #$recordId"
        else ModelRegistry.formatLabel(recordId, row)
        val titleView = TextStyles.createStyledText(context, title, TextStyle2.Title2, text)
            .apply {
                ViewUtils.setAccessibilityHeading(this, true)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
        container.addView(
            titleView,
            ThemedViews.createLayoutParams()
                .apply { topMargin = DesignSettings.dpToPixels(context, 4) }
        )
        // A blank stage name yields null, which hides both the stage chip and the stage list.
        val stage = ModelRegistry.nameOf(row?.opt("stage_id")).takeIf { it.isNotBlank() }
        if (stage != null) {
            container.addView(ChipButton(context, ButtonKind.Text, stage, R.drawable.ic_chevron_down, ButtonSize.COMPACT, { DetailScreenActions(3, this)() }),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            // Each row marks the current stage with `StateFlag.ACTIVE`. A tap runs `ActionTask2`
            // with code 23 and that stage.
            if (showTags) tags?.let { tagList ->
                val group = RowGroupView(context).apply {
                    tagList.forEach { tag ->
                        addRow(SettingsRow(context, tag.name, accessory = if (tag.current) StateFlag.ACTIVE else IconColor,
                            onClick = ActionTask2(this@RecordPage, 23, tag)).apply { if (!stageReadDone) alpha = 0.4f })
                    }
                }
                container.addView(group, ThemedViews.createLayoutParams()
                    .apply { topMargin = UiHelpers.dpToPx(context, 1, 8f).toInt() })
            }
        }

        // The relative time is computed from `cachedAt` in the device's time zone. The polite live
        // region makes accessibility services announce the text when it changes.
        if (hasCachedCopy) {
            val live = RelativeTimeText.formatRelativeTime(System.currentTimeMillis(), cachedAt, ZoneId.systemDefault())
            val stale = if (offline) "Offline: showing a copy from $live" else "A copy from $live is shown. Updating…"
            container.addView(TextStyles.createStyledText(
                context, stale, TextStyle2.Footnote, if (offline) bg else card
            ).apply { accessibilityLiveRegion =
                View.ACCESSIBILITY_LIVE_REGION_POLITE },
                ThemedViews.createLayoutParams()
                    .apply { topMargin = UiHelpers.dpToPx(context, 1, 4f).toInt() })
        }
        if (loading && row == null) {
            cachedValue?.takeIf { it.isNotBlank() }?.let {
                container.addView(TextStyles.createStyledText(context, it, TextStyle2.Subhead, card), ThemedViews.createLayoutParams()
                        .apply { topMargin = UiHelpers.dpToPx(context, 1, 4f).toInt() })
            }
            container.addView(LoadingViews.createLoadingView(context, 3), ThemedViews.createLayoutParams()
                .apply { topMargin = UiHelpers.dpToPx(context, 1, 12f).toInt() })
        }
        description?.let {
            container.addView(
                TextStyles.createStyledText(context, it, TextStyle2.Subhead, bg),
                ThemedViews.createLayoutParams()
                    .apply { topMargin = UiHelpers.dpToPx(context, 1, 16f).toInt() })
        }

        // Computed from the current `row`, so the Schedule and Edit handlers capture the label as
        // of this render.
        val label = ModelRegistry.formatLabel(recordId, row)
        val actions = AssistUtils.newButtonRow(context, 0).apply {
            addView(ButtonFactory.compactSecondaryButton(context, "Schedule",
                ErrorReporter(this@RecordPage, label, 0)).apply {
                    layoutParams = ThemedViews.createLayoutParams()
                        .apply { marginEnd = UiHelpers.dpToPx(context, 1, 8f).toInt() }
                })
            addView(ButtonFactory.compactSecondaryButton(context, "Edit",
                ErrorReporter(this@RecordPage, label, 1)).apply {
                    layoutParams = ThemedViews.createLayoutParams()
                        .apply { marginEnd = UiHelpers.dpToPx(context, 1, 8f).toInt() }
                })
            // Takes the first of mobile, phone and partner_phone that is neither blank nor
            // "false". With mobile "false" and phone "+1 555 0100", phone is used.
            val phone = listOf("mobile", "phone", "partner_phone").map { row?.optString(it) ?: "" }
                .firstOrNull { !(it.isBlank() || it == "false") } ?: ""
            if (phone.isNotBlank()) {
                addView(ButtonFactory.compactSecondaryButton(context, "Call",
                    ContactActionTask(this@RecordPage, context, phone, 3)).apply {
                        layoutParams = ThemedViews.createLayoutParams()
                            .apply { marginEnd = UiHelpers.dpToPx(context, 1, 8f).toInt() }
                    })
                // Keeps digits only and requires at least 8. "+1 (555) 010-0199" becomes
                // "15550100199" and a wa.me link, while a 7-digit number gets Call but no WhatsApp
                // button.
                val digits = phone.filter { it.isDigit() }.takeIf { it.length >= 8 }
                val wa = digits?.let { "https://wa.me/$it" }
                if (wa != null) {
                    addView(ButtonFactory.compactSecondaryButton(context, "WhatsApp",
                        ContactActionTask(this@RecordPage, context, wa, 2)).apply {
                            layoutParams = ThemedViews.createLayoutParams()
                        })
                }
            }
        }
        // Wrapped in a horizontal scroller with its scrollbar hidden, so the up to four buttons
        // stay on one line.
        container.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false; addView(actions)
        }, ThemedViews.createLayoutParams()
            .apply { topMargin = UiHelpers.dpToPx(context, 1, 12f).toInt() })

        row?.let { r ->
            val specs = (ModelRegistry.registry as Map<*, *>)[model] as List<FieldSpec>? ?: ModelRegistry.stageFields
            val infos = specs.mapNotNull { spec ->
                val key = spec.field
                val raw = r.opt(key)
                // Fields that are absent, JSON null or boolean false produce no row.
                if (!r.has(key) || r.isNull(key) || raw == false) return@mapNotNull null
                // HTML is turned into text, stripped of code markers and truncated to 500
                // characters. An amount of 0 becomes empty and is dropped, while 12500.5 shows as
                // "12,500.5"; non-numbers pass through as text. Datetimes keep their first 16
                // characters with "T" replaced by a space. Selections "0" to "3" map to Low
                // through Very high, and other values pass through unchanged.
                val value = when (spec.kind) {
                    FieldKind.TEXT -> raw.toString()
                    FieldKind.RELATION -> ModelRegistry.nameOf(raw)
                    FieldKind.HTML -> raw.toString()
                        .takeIf { it.isNotBlank() && it != "false" }
                        ?.let { StringUtils.truncate(500, stripCodeMarkers(htmlToText(it))) }
                        .orEmpty()
                    FieldKind.AMOUNT -> (raw as? Number)?.let {
                        if (it.toDouble() == 0.0) "" else NumberFormat.getInstance(Locale.US).format(it.toDouble())
                    } ?: raw.toString()
                    FieldKind.DATETIME -> raw.toString().take(16).replace("T", " ")
                    FieldKind.SELECTION -> when (val v = raw.toString()) {
                        "0" -> "Low"; "1" -> "Medium"; "2" -> "High"; "3" -> "Very high"; else -> v
                    }
                }
                // Empty or "false" results are dropped, and a "Stage" row is removed because the
                // stage already shows as the chip.
                value.takeIf { it.isNotBlank() && it != "false" }?.let { InfoRow(spec.label, it) }
            }.filterNot { it.label == "Stage" }
            // A value of up to 28 characters sits in a compact row; at 29 or more it is printed
            // under its own label.
            val (shortRows, longRows) = infos.partition { it.value.length <= 28 }
            val group = RowGroupView(context).apply {
                shortRows.forEach { addRow(SettingsRow(context, it.label, value = it.value)) }
            }
            container.addView(group, ThemedViews.createLayoutParams()
                .apply { topMargin = UiHelpers.dpToPx(context, 1, 16f).toInt() })
            // Values too long for a row render below their label.
            longRows.forEach {
                container.addView(TextStyles.createStyledText(
                    context, it.label, TextStyle2.Footnote, card
                ), ThemedViews.createLayoutParams().apply { topMargin = UiHelpers.dpToPx(context, 1, 16f).toInt() })
                container.addView(TextStyles.createStyledText(
                    context, it.value, TextStyle2.Body, text
                ), ThemedViews.createLayoutParams().apply { topMargin = UiHelpers.dpToPx(context, 1, 4f).toInt() })
            }
        }

        if (activities.isNotEmpty()) {
            container.addView(TextStyles.createStyledText(context, "Activities", TextStyle2.Headline, text).apply {
                ViewUtils.setAccessibilityHeading(this, true)
            },
            ThemedViews.createLayoutParams()
                    .apply {
                        topMargin = UiHelpers.dpToPx(context, 1, 20f).toInt(); bottomMargin = UiHelpers.dpToPx(context, 1, 8f).toInt() })
            val activityGroup = RowGroupView(context).apply {
                activities.forEach { act ->
                    val sub = act.optString("summary").takeIf { !(it.isBlank() || it == "false") }
                        ?: ModelRegistry.nameOf(act.opt("activity_type_id")).ifBlank { "Activity" }
                    // Shows the deadline as the row's value. The chip runs `ActivityJsonTask` with
                    // code 0, and tapping the row runs it with code 1.
                    addRow(SettingsRow(context, sub, value = act.optString("date_deadline"), tint = AccentColor.Blue,
                        accessory = ViewState(ChipButton(
                            context, ButtonKind.Text,
                            if (userId == act.optInt("id")) "Confirm" else "Done",
                            null, ButtonSize.COMPACT, ActivityJsonTask(this@RecordPage, act, 0)
                        )), onClick = ActivityJsonTask(this@RecordPage, act, 1)))
                }
            }
            container.addView(activityGroup, ThemedViews.createLayoutParams())
        }

        // Runs after activities are added but before notes, so it covers every chip built above;
        // notes are plain text.
        if (hasCachedCopy) disableWhileStale(container)

        if (notes.isNotEmpty()) {
            container.addView(TextStyles.createStyledText(context, "Notes", TextStyle2.Headline, text).apply {
                ViewUtils.setAccessibilityHeading(this, true)
            },
            ThemedViews.createLayoutParams()
                    .apply {
                        topMargin = UiHelpers.dpToPx(context, 1, 20f).toInt(); bottomMargin = UiHelpers.dpToPx(context, 1, 8f).toInt() })
            // Each note becomes its own Subhead text view with an 8dp gap below it.
            notes.forEach { note ->
                container.addView(
                    TextStyles.createStyledText(context, note, TextStyle2.Subhead, text),
                    ThemedViews.createLayoutParams()
                        .apply { bottomMargin = UiHelpers.dpToPx(context, 1, 8f).toInt() })
            }
        }
    }

    // Disables the record's action buttons and its stage chip anywhere in this subtree.
    fun disableWhileStale(view: View) {
        // A chip returns early, staying enabled, unless its label is reserved or matches the stage
        // name read from `row` at this moment. It is otherwise disabled with the updating message
        // as its reason.
        if (view is ChipButton) {
            val label = view.labelText.toString()
            if (label !in reservedLabels && label != ModelRegistry.nameOf(row?.opt("stage_id"))) return
            view.unavailableReason = "Updating this record from Odoo first"
            view.isEnabled = false
        } else if (view is ViewGroup) {
            repeat(view.childCount) { i -> disableWhileStale(view.getChildAt(i)) }
        }
    }
}
