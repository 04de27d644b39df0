/*
 * Shows the queued chats from AppContainer.queuePlans as cards and passes the whole queue to the
 * bulk creator in one call. build() creates the fixed frame once: the create button, the selection
 * buttons, a status line and an empty list container. rebuildList() then throws away every card
 * and builds new ones from a sorted snapshot of the store whenever a change affects the cards,
 * while refreshStatus() updates only the counts and the create button. Each rebuild makes new
 * views, so per-row UI state that must survive it (edit mode, full conversation shown) is kept in
 * two sets of row ids. build() must run before rebuildList() or refreshStatus(), since both use
 * the lateinit views and host.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.DesignSettings
import app.form.SettingsTransform
import outbox.AppContainer
import app.companies.CompanyChips
import kotlin.jvm.internal.Ref
import app.ui3.DropdownField
import app.ui3.ThemedViews
import app.company.CompanyContext
import app.media.UiHelpers
import app.velmelor.QueueAction
import app.velmelor.QueueEntry
import app.velmelor.QueueStatus

/**
 * The lead queue screen: reviews the queued chats and creates the leads in one go. Each row has an
 * include switch and a "Do" choice (create lead / add as note / skip).
 */
class LeadQueuePage : Page() {
    override fun getTitle() = "Lead queue"

    /**
     * The rows are not kept on the page: every redraw and count reads store.sortedSnapshot()
     * again, so the store's order is the card order.
     */
    private val store = AppContainer.queuePlans
    /**
     * Gets the full sorted snapshot on Create, finished and excluded entries included. The page's
     * own count of ready entries only drives the status text and whether the button is enabled.
     */
    private val bulk = AppContainer.queuePlanStoreLazy.value

    private val pool: () -> Any? = { null }
    /**
     * Ids of rows whose full conversation is expanded. Cards are rebuilt often, so this state must
     * live here and not in the views.
     */
    private val fullTextShownSet = HashSet<String>()
    /** [fullTextShownSet] for the conversation toggle (ToggleClickListener 0). */
    @JvmField val fullTextShown: HashSet<String> = fullTextShownSet
    /**
     * Ids of rows currently showing the edit fields. A toggle adds or removes an id and then
     * rebuilds.
     */
    @JvmField val editing = HashSet<String>()
    lateinit var host: Navigator
    private lateinit var list: LinearLayout
    internal lateinit var status: TextView
    private lateinit var createBtn: TextView
    private lateinit var actionsRow: LinearLayout
    private lateinit var selRow: LinearLayout
    /**
     * True while a createAll run is in progress. It keeps the create button disabled through any
     * refresh until the completion callback clears it.
     */
    private var inProgress = false

    override fun build(host: Navigator): View {
        this.host = host
        val context = host.context
        // createDialog returns a pair: first is the root view handed back to the host, second is
        // the column that the button rows, status line and list are added to.
        val built = AssistantUi.createDialog(context, title) { host.back() }
        val root = built.first
        val rowsCol = built.second

        val buttons = AssistantUi.createRowLayout(context)
        createBtn = AssistantUi.createClickableText(context, "Create selected", true) {
            // The flag is set and the status refreshed before createAll starts, so the button is
            // disabled at once and a second tap cannot start another run.
            inProgress = true
            refreshStatus()
            bulk.createAll(store.sortedSnapshot()) {
                // The completion callback clears the flag and rebuilds every card, because the
                // entries' status badges and result texts may have changed.
                inProgress = false
                rebuildList()
            }
        }
        buttons.addView(createBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        rowsCol.addView(buttons)
        actionsRow = buttons
        val selButtons = AssistantUi.createRowLayout(context)
        selRow = selButtons
        selButtons.addButton(context, "Select all") {
            // Only unfinished entries are selected, which matches the disabled checkbox on
            // finished cards. Select none clears every entry, and finished entries are never
            // counted anyway.
            store.setIncludeAll(true)
            rebuildList()
        }
        selButtons.addButton(context, "Select none") {
            store.setIncludeAll(false)
            rebuildList()
        }
        selButtons.addButton(context, "Clear queue") {
            // After clearing, the rebuild shows the empty-queue hint and hides both button rows.
            store.save(emptyList())
            rebuildList()
        }
        rowsCol.addView(selButtons)

        status = AssistantUi.createTextDefaultColor(context, "", 13f, DesignSettings.themeColors.textSecondary).apply {
            setPadding(0, AssistantUi.dpToPx(context, 8), 0, 0)
        }
        rowsCol.addView(status)
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        rowsCol.addView(list)
        rebuildList()
        return root
    }

    override fun onShow() {
        // onShow can run before build() has set the lateinit views. The guard skips the rebuild
        // until they exist, and afterwards each return to this page redraws the cards from the
        // store.
        if (::list.isInitialized) rebuildList()
    }

    /** Redraws the status line, the button rows and one row per queued chat. */
    fun rebuildList() {
        val context = host.context
        // Every card is discarded here. Any view captured by a listener in an old card is detached
        // after this line.
        list.removeAllViews()

        val entries = store.sortedSnapshot()
        // An entry is ready when it is unfinished, included and its action is not SKIP. Example: 5
        // entries, 2 finished, 1 unticked and 1 set to Skip gives "5 in the queue, 1 ready to
        // create."
        val due = entries.count { !it.isFinished() && it.include && it.action != QueueAction.SKIP }

        status.text = if (entries.isEmpty()) "" else "${entries.size} in the queue, $due ready to create."
        // The button is disabled while nothing is ready or a run is in progress, and dimmed to
        // half alpha to show it.
        createBtn.isEnabled = due > 0 && !inProgress
        createBtn.alpha = if (due > 0 && !inProgress) 1f else 0.5f

        // Selection buttons & header row visibility:
        actionsRow.visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
        // The selection row copies the create row's visibility, so both rows are hidden together
        // on an empty queue.
        selRow.visibility = actionsRow.visibility

        if (entries.isEmpty()) {
            list.addView(AssistantUi.createSectionHeaderTheme(context,
                "The queue is empty. Add chats from a WhatsApp export, a shared text or the chat list, then create the leads here in one go."))
            return
        }
        // One card per entry, in the snapshot's order.
        for (plan in entries) list.addView(rowView(plan))
    }

    /** Updates only the status line and the create button. */
    private fun refreshStatus() {
        val entries = store.sortedSnapshot()
        var cnt = 0
        // Uses the same readiness rule as due in rebuildList. The two must stay in step, or the
        // count would differ between a quick refresh and a full rebuild.
        for (planEntry in entries) if (!planEntry.isFinished() && planEntry.include && planEntry.action != QueueAction.SKIP) cnt++
        status.text = "${entries.size} in the queue, $cnt ready to create."
        createBtn.isEnabled = cnt > 0 && !inProgress
        createBtn.alpha = if (cnt > 0 && !inProgress) 1f else 0.5f
    }

    /** Builds the card for one queued chat. */
    private fun rowView(queuePlanEntry: QueueEntry): View {
        val context = host.context
        val rowId = queuePlanEntry.id
        val row = AssistantUi.createPaddedLayoutDefault(context).apply {
            // Replaces the layout params only when they are not LinearLayout params, so the cast
            // below cannot fail and the top margin can be set.
            if (layoutParams !is LinearLayout.LayoutParams) {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.topMargin = AssistantUi.dpToPx(context, 10)
        }
        // A finished entry gets a disabled checkbox, a static company chip, no edit or action
        // controls, no Full form button, and only its title as summary.
        val finished = queuePlanEntry.isFinished()
        val entryHint = queuePlanEntry.shotNote
        val entryResult = queuePlanEntry.statusNote
        val entryCompanyId = queuePlanEntry.companyId
        val entryMessages = queuePlanEntry.transcript
        val entryCustomerMsg = queuePlanEntry.customerText
        val entryEmail = queuePlanEntry.email
        val entryPhone = queuePlanEntry.phone
        val entryStatus = queuePlanEntry.status
        val entryNote = queuePlanEntry.source
        val entrySubject = queuePlanEntry.title

        run {
            val line = BlockLayout(context, 1)
            line.orientation = LinearLayout.HORIZONTAL
            line.gravity = Gravity.CENTER_VERTICAL
            val box = CheckBox(context)
            // A finished entry shows unchecked even if its include flag is still true.
            box.isChecked = queuePlanEntry.include && !finished
            box.isEnabled = !finished
            box.contentDescription = "Include ${queuePlanEntry.displayName()}"
            // A tick changes only the counts, so refreshStatus is enough. A full rebuild here
            // would replace the checkbox being tapped.
            box.setOnCheckedChangeListener { _, on ->
                store.update(rowId, include = on)
                refreshStatus()
            }
            line.addView(box)
            line.addView(AssistantUi.createText(
                context, queuePlanEntry.displayName(), 15f, DesignSettings.themeColors.textPrimary, true
            ), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (entryNote.isNotBlank()) {
                val noteBackground = DesignSettings.themeColors.chipBackground
                val noteText = AssistantUi.chipTextColor()
                line.addView(TextView(context).apply {
                    text = entryNote
                    ThemedViews.styleBadge(this, noteText, noteBackground)
                })
            }
            // The when is used as a value, so it must cover every QueueStatus; a new status needs
            // a branch here. PENDING gets no badge.
            val badge = when (entryStatus) {
                QueueStatus.PENDING -> null
                QueueStatus.CREATED -> TextView(context).apply {
                    text = "Created"
                    ThemedViews.styleBadge(this, DesignSettings.themeColors.successText, DesignSettings.themeColors.successBackground)
                }
                QueueStatus.NOTED -> TextView(context).apply {
                    text = "Note added"
                    ThemedViews.styleBadge(this, DesignSettings.themeColors.successText, DesignSettings.themeColors.successBackground)
                }
                QueueStatus.CHECK -> TextView(context).apply {
                    text = "Created, check"
                    ThemedViews.styleBadge(this, DesignSettings.themeColors.textPrimary, DesignSettings.themeColors.attentionBackground)
                }
                QueueStatus.MOVED -> TextView(context).apply {
                    text = "Check again"
                    ThemedViews.styleBadge(this, DesignSettings.themeColors.textPrimary, DesignSettings.themeColors.attentionBackground)
                }
                QueueStatus.NEEDS -> TextView(context).apply {
                    text = "Needs input"
                    ThemedViews.styleBadge(this, DesignSettings.themeColors.warning, DesignSettings.themeColors.warningBackground)
                }
                QueueStatus.FAILED -> TextView(context).apply {
                    text = "Not saved"
                    ThemedViews.styleBadge(this, DesignSettings.themeColors.warning, DesignSettings.themeColors.warningBackground)
                }
            }
            if (badge != null) {
                badge.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = AssistantUi.dpToPx(context, 6)
                }
                line.addView(badge)
            }
            row.addView(line)
        }

        if (!finished && CompanyContext.isActive()) {
            // Relies on activeCompanies() being non-null whenever isActive() is true; otherwise
            // the !! throws while the card is built.
            val companies = CompanyContext.activeCompanies!!
            // If the stored company id is not in the active list (or has no match), the default
            // company is shown and highlighted instead. The entry's own companyId is not changed
            // until a chip is tapped.
            val chosen = entryCompanyId.takeIf { companies.hasCompany(it) } ?: companies.defaultId()
            row.addView(
                AssistantUi.createText(
                    context,
                    "Company: ${companies.displayName(chosen)}",
                    13f,
                    DesignSettings.themeColors.textPrimary,
                    true
                ).apply {
                    setPadding(0, AssistantUi.dpToPx(context, 6), 0, 0)
                }
            )
            val chipScroll = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
            }
            val chips = BlockLayout(context, 1).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            for (company in companies.sortedCompanies()) {
                val chip = AssistantUi.createLinkLabel(
                    context,
                    company.getDisplayName(),
                    company.id == chosen
                ) {
                    // Writes the tapped company into the entry and rebuilds, so the highlighted
                    // chip and the "Company:" line move to it.
                    store.update(rowId, companyId = company.id)
                    rebuildList()
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginEnd = AssistantUi.dpToPx(context, 6)
                    }
                }
                chips.addView(chip)
            }
            chipScroll.addView(chips)
            row.addView(chipScroll)
        } else {
            // Used for finished entries and when no company context is active: a single chip for
            // the stored id, with no way to change it.
            CompanyChips.addCompanyChip(row, entryCompanyId, "", 4)
        }
        if (queuePlanEntry.isGroup) {
            row.addView(
                AssistantUi.createTextDefaultColor(
                    context,
                    "Group chat - check that this is the customer.",
                    12f,
                    DesignSettings.themeColors.warning
                )
            )
        }
        if (queuePlanEntry.preview) {
            row.addView(
                AssistantUi.createTextDefaultColor(
                    context,
                    "Only a short preview was captured.",
                    12f,
                    DesignSettings.themeColors.textSecondary
                )
            )
        }
        if (entryResult.isNotBlank()) {
            row.addView(
                AssistantUi.createTextDefaultColor(
                    context,
                    entryResult,
                    12f,
                    if (entryStatus == QueueStatus.NEEDS || entryStatus == QueueStatus.FAILED) DesignSettings.themeColors.warning else DesignSettings.themeColors.textSecondary
                )
            )
        }
        if (entryHint.isNotBlank()) {
            row.addView(
                AssistantUi.createTextDefaultColor(
                    context,
                    entryHint,
                    12f,
                    DesignSettings.themeColors.textSecondary
                )
            )
        }

        if (!finished) {
            // Blank parts are dropped before joining. Example: a blank phone, the e-mail "a@b" and
            // the title "Quote" give "a@b · Quote".
            val bits = listOf(entryPhone, entryEmail, entrySubject)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            if (bits.isNotEmpty()) {
                row.addView(
                    AssistantUi.createTextDefaultColor(
                        context,
                        bits,
                        12f,
                        DesignSettings.themeColors.textSecondary
                    )
                )
            }

            // Each field writes straight into the entry when it reports a change. No rebuild
            // follows, so the summary line above shows the new values only on the next rebuild.
            if (editing.contains(rowId)) {
                row.addView(createField(context, "Name", queuePlanEntry.name) {
                    store.update(rowId, name = it)
                })
                row.addView(
                    createField(
                        context,
                        "Phone",
                        entryPhone
                    ) { store.update(rowId, phone = it) }.apply { inputType = InputType.TYPE_CLASS_PHONE }
                )
                row.addView(
                    createField(context, "E-mail", entryEmail) { store.update(rowId, email = it) }.apply {
                        inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    }
                )
                row.addView(createField(context, "Lead title", entrySubject) { store.update(rowId, title = it) })
            }
            val actions = listOf(
                QueueAction.CREATE_LEAD to "Create lead",
                QueueAction.ADD_NOTE to "Add as note",
                QueueAction.SKIP to "Skip"
            )
            val actionRow = BlockLayout(context, 1)
            actionRow.orientation = LinearLayout.HORIZONTAL
            actionRow.gravity = Gravity.CENTER_VERTICAL
            // If the entry's action is not in the list, indexOfFirst gives -1 and coerceAtLeast
            // turns it into 0. The dropdown then shows "Create lead", but the entry's action stays
            // unchanged until a choice is made.
            val idx = actions.indexOfFirst { it.first == queuePlanEntry.action }.coerceAtLeast(0)
            actionRow.addView(
                DropdownField(
                    context,
                    "Do",
                    actions.map { it.second },
                    idx
                ) { store.update(rowId, action = actions[it].first) },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = AssistantUi.dpToPx(context, 8)
                    marginEnd = AssistantUi.dpToPx(context, 8)
                }
            )
            actionRow.addView(AssistantUi.createButton(
                context, if (editing.contains(rowId)) "Done editing" else "Edit", false
            ) {
                // remove returns false when the id was absent, so this one line toggles edit mode;
                // the rebuild then adds or drops the fields and flips the button label.
                if (!editing.remove(rowId)) editing.add(rowId)
                rebuildList()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = AssistantUi.dpToPx(context, 8) }
            })
            row.addView(actionRow)
        } else {
            // A finished card shows its title only when it is not blank.
            val done = entrySubject.takeUnless { it.isBlank() }
            if (done != null) {
                row.addView(AssistantUi.createTextDefaultColor(context, done, 13f, DesignSettings.themeColors.textSecondary))
            }
        }

        if (entryCustomerMsg.isNotBlank()) {
            row.addView(
                AssistantUi.createText(
                    context,
                    "Customer messages",
                    12f,
                    DesignSettings.themeColors.textSecondary,
                    true
                ).apply {
                    setPadding(0, AssistantUi.dpToPx(context, 8), 0, 0)
                }
            )
            // Only the first 600 characters of the customer messages are shown.
            row.addView(
                AssistantUi.createTextDefaultColor(
                    context,
                    entryCustomerMsg.take(600),
                    13f,
                    DesignSettings.themeColors.textPrimary
                ).apply {
                    background = AssistantUi.createRoundedBackground(
                        context,
                        DesignSettings.themeColors.surface,
                        8,
                        DesignSettings.themeColors.outline
                    )
                    setPadding(AssistantUi.dpToPx(context, 8), AssistantUi.dpToPx(context, 6), AssistantUi.dpToPx(context, 8), AssistantUi.dpToPx(context, 6))
                }
            )
        }
        if (entryMessages.isNotBlank()) {
            val showFull = fullTextShownSet.contains(rowId)
            val full = AssistantUi.createTextDefaultColor(
                context,
                entryMessages.take(6000),
                12f,
                DesignSettings.themeColors.textSecondary
            ).apply {
                visibility = if (showFull) View.VISIBLE else View.GONE
            }
            row.addView(
                AssistantUi.createButton(
                    context,
                    if (showFull) "Hide full conversation" else "Show full conversation",
                    false
                ) {}.apply {
                    setOnClickListener {
                        // Toggles the id and then rebuilds, so the new card reads the set and gets
                        // the matching label and visibility.
                        if (!fullTextShownSet.remove(rowId)) fullTextShownSet.add(rowId)
                        full.visibility = if (fullTextShownSet.contains(rowId)) View.VISIBLE else View.GONE
                        rebuildList()
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = AssistantUi.dpToPx(context, 8) }
                })
            row.addView(full)
        }

        val buttons = AssistantUi.createRowLayout(context)
        if (!finished) {
            // The form page receives this same entry object, not a copy made here.
            buttons.addButton(
                context,
                "Full form"
            ) { host.navigateTo(FieldFormPage(queuePlanEntry)) }
        }
        buttons.addView(AssistantUi.createButton(context, "Remove", false) {
            // Removes the entry by id, then redraws without it.
            store.remove(rowId)
            rebuildList()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = UiHelpers.dpToPx(context, 1, 8f).toInt()
            }
        })
        row.addView(buttons)
        return row
    }

    private companion object {
        /** An input field that reports its text to [onE] through a debounced watcher and on focus loss. */
        private fun createField(context: Context, label: String, value: String, onE: (String) -> Unit): EditText {
            val field = AssistantUi.createEditTextDefault(context, label).apply {
                setText(value)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = AssistantUi.dpToPx(context, 6) }
            }
            // The wrapped callback, the shared Ref holder and a main-looper Handler are given to
            // both the text watcher and the focus listener, so both work on the same pending state
            // and report through the same callback.
            val boxed = SettingsTransform(3, onE as (Any?) -> Any?)
            val uiHandler = Handler(Looper.getMainLooper())
            val debounce = Ref.ObjectRef<Any>()
            field.addTextChangedListener(TextWatcherImpl(debounce, uiHandler, boxed))
            field.onFocusChangeListener = FocusListener(debounce, boxed, field, uiHandler)
            return field
        }

        /**
         * Adds a non-primary, wrap-content button with end and top margins to a button row. It is
         * used for the selection buttons and Full form.
         */
        private fun LinearLayout.addButton(context: Context, label: String, onClick: () -> Unit) {
            addView(
                AssistantUi.createButton(context, label, false, onClick).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginEnd = UiHelpers.dpToPx(context, 1, 8f).toInt()
                        topMargin = UiHelpers.dpToPx(context, 1, 8f).toInt()
                    }
                }
            )
        }
    }

}
