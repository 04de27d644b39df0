/*
 * Lists records that have had no next step and no change for the stale-day count from settings,
 * with filter dropdowns and swipe actions on each row. build attaches the page to its Navigator,
 * draws a loading state and starts reload. reload fetches through ActivityRepository on the host
 * scope using the current filter fields, then stores either the records or an error and calls
 * render. render clears and redraws the whole body from those fields. Dropdowns change a field and
 * reload. Row actions go through RecordActions, which call back into runRecordAction to run an
 * Odoo request and redraw.
 */
package app.action

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.dispatch.AppServices
import app.activity2.LeadRow
import app.activity2.RecordKind
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.rules.ActivityRepository
import app.activity2.ActivityModel as ViewFilter
import app.calls.AssistUtils
import app.menu.ModelLabels
import app.ui.BlockLayout
import app.ui.Navigator
import app.ui.Page
import app.ui3.ActionItem
import app.ui3.ClickHandler
import app.ui3.DropdownField
import app.ui3.HeaderBar
import app.ui3.InitialsAvatar
import app.ui3.SwipeActionView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneLayout
import app.util.DimensionUtils
import app.util.LoadingViews
import com.synoria.capture.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.util.LinkedHashMap

class QuietScreen : Page() {
    /**
     * Set in build. reload, render and runRecordAction all read it, so none of them may run before
     * build.
     */
    lateinit var host: Navigator
    /**
     * This is the header's content area, which render clears and refills on every call.
     */
    lateinit var body: LinearLayout
    @JvmField
    var records: List<LeadRow>? = null
    var loading = false
    /**
     * Holds the message from the last failed load or record action. It is cleared at the start of
     * each reload.
     */
    var error: String? = null
    @JvmField
    var mineOnly = true
    /**
     * 0 means no stage filter, and it is also the id behind the "Any" entry of the stage dropdown.
     */
    @JvmField
    var selectedStageId = 0
    @JvmField
    var selectedSourceId = 0
    @JvmField
    val stages = LinkedHashMap<Int, String>()
    @JvmField
    val sources = LinkedHashMap<Int, String>()
    @JvmField
    var filters: List<ViewFilter> = listOf(RecordKind.defaultFilter)
    @JvmField
    var selectedFilter: ViewFilter = RecordKind.defaultFilter

    override fun getTitle() = "Quiet records"

    /**
     * AppServices.init comes before render, because render reads the stale-day setting from
     * AppServices.settingsStore.
     */
    override fun build(host: Navigator): View {
        this.host = host
        AppServices.init(host.context)
        val header = HeaderBar(
            host.context, title, onBack = {
                host.back()
            },
        )
        body = header.content
        render()
        reload()
        return header
    }

    /**
     * A failed load sets error but keeps the previous records, so the old list and the error
     * banner can appear together.
     */
    fun reload() {
        host.scope.launch {
            loading = true
            error = null
            val store = AppServices.settingsStore
            runCatching {
                // Every argument comes from the current filter state, with the current time taken
                // when the coroutine runs. The stale-day count is the same value render prints.
                ActivityRepository(SessionManager.client()).getActivities(
                    selectedFilter, System.currentTimeMillis(),
                    store.getStaleDays(), mineOnly,
                    selectedStageId, selectedSourceId,
                )
            }.fold(
                { records = it },
                { error = it.message ?: "Could not read quiet records." },
            )
            loading = false
            render()
        }
    }

    /**
     * Runs [request] for [lead] in Odoo off the main thread ([progress], when given, is shown while
     * it runs), then [onDone] on the list and [message]; a failure shows as the list's error.
     */
    suspend fun runRecordAction(
        progress: String?,
        message: String,
        request: (OdooClient, LeadRow) -> Any?,
        onDone: (QuietScreen) -> Unit,
        lead: LeadRow,
    ) {
        // The optional progress text is put in the title before the request starts.
        progress?.let { host.setTitle(it) }
        // The request runs on Dispatchers.IO. On success, onDone receives this screen and the
        // title shows message. On failure, only error is set and the title keeps whatever it
        // showed.
        runCatching { withContext(Dispatchers.IO) { request(SessionManager.client(), lead) } }.fold(
            { onDone(this); host.setTitle(message) },
            { error = it.message ?: "Could not change the record." },
        )
        // Redraws after either outcome, so the changed list or the new error banner appears.
        render()
    }

    fun render() {
        val colors = DimensionUtils.getThemeColorsFor(host.context)
        body.removeAllViews()
        val days = AppServices.settingsStore.getStaleDays()

        // For example, with mineOnly true, a filter labelled "Leads" and 14 stale days, this reads
        // "Your leads with no next step and no change for 14 days…". With mineOnly false it reads
        // "leads you can see with…".
        body.addView(
            TextStyles.text(
                host.context,
                "${if (mineOnly) "Your " else ""}${selectedFilter.label.lowercase()}" +
                    "${if (mineOnly) "" else " you can see"} with no next " +
                    "step and no change for $days days. Nothing changes in Odoo until you pick an action.",
                TextStyle2.Subhead, colors.textSecondary,
            ),
        )

        val filterScroll = HorizontalScrollView(host.context).apply {
            isHorizontalScrollBarEnabled = false
            addView(AssistUtils.newVerticalLayout(host.context, 0).apply {
                // Switching type clears the known stages and resets the stage filter before
                // reloading.
                if (filters.size > 1) {
                    addSpaced(
                        this,
                        host.context,
                        DropdownField(
                            host.context, "Type", filters.map { it.label },
                            filters.indexOfFirst { it.id == selectedFilter.id }
                                .coerceAtLeast(0),
                        ) { index ->
                            selectedFilter = filters[index]
                            stages.clear()
                            selectedStageId = 0
                            reload()
                        },
                    )
                }
                addSpaced(
                    this,
                    host.context,
                    DropdownField(
                        host.context, "Show",
                        listOf("Mine", "Everyone I can see"),
                        if (mineOnly) 0 else 1,
                    ) { index ->
                        mineOnly = index == 0
                        reload()
                    },
                )
                // The stage dropdown needs a team field on the filter, plus either known stages or
                // a chosen stage id to keep on screen.
                if (selectedFilter.teamField != null && (stages.isNotEmpty() || selectedStageId > 0)) {
                    // Index 0 is the "Any" entry with id 0, so dropdown index i maps to
                    // stageIds[i]. For example, stages {5: A, 9: B} give ids [0, 5, 9] and labels
                    // [Any…, A, B].
                    val stageIds = listOf(0) + stages.keys
                    addSpaced(
                        this,
                        host.context,
                        DropdownField(
                            host.context, selectedFilter.teamLabel,
                            listOf("Any ${selectedFilter.teamLabel.lowercase()}") + stages.values,
                            stageIds.indexOf(selectedStageId)
                                .coerceAtLeast(0),
                        ) { index ->
                            selectedStageId = stageIds[index]
                            reload()
                        },
                    )
                }
                // The source filter is offered only for the default record kind, and only when
                // sources are known or one is already chosen.
                if (selectedFilter.id == RecordKind.defaultFilter.id
                    && (sources.isNotEmpty() || selectedSourceId > 0)
                ) {
                    // Works the same way as the stage list: index 0 is "All sources" with id 0.
                    val sourceIds = listOf(0) + sources.keys
                    addSpaced(
                        this,
                        host.context,
                        DropdownField(
                            host.context, "Source",
                            listOf("All sources") + sources.values,
                            sourceIds.indexOf(selectedSourceId)
                                .coerceAtLeast(0),
                        ) { index ->
                            selectedSourceId = sourceIds[index]
                            reload()
                        },
                    )
                }
            })
        }
        body.addView(
            filterScroll,
            createLayoutParamsDefaults(
                context = host.context,
                marginBottom = 8,
            ),
        )

        // The error banner is drawn above everything else, and its button simply calls reload
        // again.
        error?.let {
            body.addView(
                ToneBanner(host.context, Tone.Warning, "Could not load", it, "Try again") {
                    reload()
                },
                createLayoutParamsDefaults(context = host.context, marginBottom = 12),
            )
        }
        // With no records yet, a loading placeholder appears unless an error is showing. Either
        // way, render stops here.
        val current = records ?: run {
            if (error == null) body.addView(
                LoadingViews.createLoadingView(host.context, rows = 4),
                createLayoutParamsDefaults(
                    context = host.context,
                    marginBottom = 16,
                ),
            )
            return
        }

        if (current.isEmpty()) {
            body.addView(
                ToneLayout(host.context).apply {
                    addView(
                        BlockLayout(
                            host.context,
                            iconRes = R.drawable.ic_check,
                            title = "Nothing has gone quiet",
                            text = "${if (mineOnly) "Every ${selectedFilter.label.lowercase().removeSuffix("s")} of yours" else "Every ${selectedFilter.label.lowercase().removeSuffix("s")} you can see"}" +
                                " has a next step or was touched in the last $days days.",
                        ),
                    )
                },
                createLayoutParamsDefaults(
                    context = host.context,
                    marginBottom = 16,
                ),
            )
            return
        }

        body.addView(
            TextStyles.text(
                host.context,
                "${current.size} ${selectedFilter.label.lowercase().removeSuffix("s")}" +
                    "${if (current.size == 1) "" else "s"}. Swipe a row, or touch and hold it.",
                TextStyle2.SubheadStrong, colors.textPrimary,
            ),
            createLayoutParamsDefaults(
                context = host.context,
                marginBottom = 16,
            ),
        )
        val group = ToneLayout(host.context)

        current.forEachIndexed { index, lead ->
            if (index > 0) group.addView(View(host.context).apply {
                setBackgroundColor(colors.separator)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1,
            ).apply { marginStart = dpToPx(host.context, 68) })

            val row = AssistUtils.newGravityLayout(host.context, 0, 16).apply {
                minimumHeight = DimensionUtils.dpToPixels(host.context, 64)
                setPaddingRelative(
                    DimensionUtils.dpToPixels(host.context, 16),
                    DimensionUtils.dpToPixels(host.context, 10),
                    DimensionUtils.dpToPixels(host.context, 12),
                    DimensionUtils.dpToPixels(host.context, 10),
                )
                setBackgroundColor(colors.surface)
                // Both the avatar and the title fall back to contactName when partnerName is
                // blank.
                addView(
                    InitialsAvatar(
                        40,
                        host.context,
                        lead.partnerName.ifBlank { lead.contactName },
                    ),
                    LinearLayout.LayoutParams(
                        DimensionUtils.dpToPixels(host.context, 40),
                        DimensionUtils.dpToPixels(host.context, 40),
                    ).apply {
                        marginEnd = DimensionUtils.dpToPixels(host.context, 12)
                    },
                )
                addView(AssistUtils.newVerticalLayout(host.context, 1).apply {
                    addView(
                        TextStyles.text(host.context, lead.partnerName.ifBlank { lead.contactName }, TextStyle2.Headline, colors.textPrimary)
                            .apply {
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            },
                    )
                    // Whole days from lastChange to today's date. For example, a change 10 days
                    // ago gives "quiet for 10 days". With no lastChange it is null and that part
                    // is left out.
                    val quietDays = lead.lastChange?.toEpochDay()?.let {
                        (LocalDate.now().toEpochDay() - it).toInt()
                    }
                    // The subtitle joins the non-empty parts with " · ". The contact name is added
                    // only when it differs from the name already shown as the title.
                    addView(TextStyles.text(
                        host.context,
                        listOfNotNull(
                            quietDays?.let { "quiet for $it days" },
                            lead.stage.takeIf { it.isNotBlank() },
                            lead.teamName.takeIf { it.isNotBlank() },
                            lead.contactName.takeIf { it != lead.partnerName.ifBlank { lead.contactName } },
                            ModelLabels.formatRecordTitle(lead.leadId, lead.model),
                        ).joinToString(" · "),
                        TextStyle2.Footnote, colors.textSecondary,
                    ).apply { maxLines = 2 })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                setOnClickListener(ClickHandler(this@QuietScreen, 3, lead))
                isClickable = true
            }

            // Every row gets Schedule (kind 0) and Archive (kind 1). Lost (kind 2) is spread in
            // only for the crm.lead model, and the array is empty otherwise.
            val actions = listOf(
                ActionItem("Schedule", R.drawable.ic_calendar, Tone.Accent, RecordActions(this, lead, 0)),
                ActionItem("Archive", R.drawable.ic_tray, Tone.Warning, RecordActions(this, lead, 1)),
                *(
                    if (lead.model == "crm.lead") arrayOf(
                        ActionItem("Lost", R.drawable.ic_trash, Tone.Danger, RecordActions(this, lead, 2)),
                    ) else emptyArray()
                ),
            )

            group.addView(
                SwipeActionView(
                    context = host.context,
                    content = row,
                    items = actions,
                ),
            )
        }

        body.addView(
            group,
            createLayoutParamsDefaults(
                context = host.context,
                marginBottom = 8,
            ),
        )
    }

    companion object {
        // Adds a filter dropdown to the row with a small gap after it.
        @JvmStatic
        internal fun addSpaced(layout: LinearLayout, context: Context, dropdown: DropdownField) {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            params.marginEnd = dpToPx(context, 8)
            layout.addView(dropdown, params)
        }
    }
}
