/*
 * Lists the outbox saves that are not cancelled, each with a status line, a saved-as or error
 * line, and Try again and Discard actions, under a header with a count line and a Try all again
 * button. build creates the views and renders once. When focusId names an entry, build also
 * requeues it if it needs a fix, marks it in use, sends it alone and starts a drain pass. Each
 * retry path requeues entries and then calls the runner's drainOnce on the host scope. The
 * retrying flag links retryAll to renderList: while it is set, the status line keeps its "Trying…"
 * text.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.OdooErrors
import app.companies.CompanyChips
import app.menu.ModelLabels
import outbox.AppContainer
import outbox.ItemStatus
import outbox.OutboxEntry
import outbox.PendingBatch
import outbox.SendRunner
import app.util.ButtonFactory
import app.util.DesignSettings
import kotlinx.coroutines.launch

class PendingSavesView(private val focusId: String? = null) : Page() {
    /** The compiled default-argument call form; [mask] adds nothing. */
    constructor(focusId: String?, @Suppress("UNUSED_PARAMETER") mask: Int) : this(focusId)

    override fun getTitle() = "Pending saves"
    /**
     * Shared outbox store. renderList reads it, and its lock guards the cleanup sweep.
     */
    val outbox = AppContainer.outboxQueue
    private val runner: SendRunner = AppContainer.sendRunner

    lateinit var host: Navigator
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    /** The status line ([status]) under the name the retry pass (StatusUpdater) writes it by. */
    val statusText: TextView get() = status
    private lateinit var retryAll: TextView
    /**
     * True only while a retryAll pass runs. It blocks a second pass and stops renderList from
     * overwriting the status line.
     */
    var retrying = false
    /**
     * Makes the sweep of unused cancelled entries run once per page instance, on the first
     * renderList.
     */
    private var cleaned = false

    /**
     * Must run before renderList or any retry, since it assigns host, list, status and retryAll.
     * The first item of the dialog pair is the page returned, and the second is the body that
     * receives the content.
     */
    override fun build(host: Navigator): View {
        this.host = host
        val ctx = host.context
        val root = AssistantUi.createDialog(ctx, title) { host.back() }
        val page = root.first as LinearLayout
        val body = root.second as LinearLayout

        val header = AssistantUi.createRowLayout(ctx)
        status = AssistantUi.createText(ctx, "", 13f, DesignSettings.getThemeColors().textSecondary)
        header.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        retryAll = AssistantUi.createButton(ctx, "Try all again", true) { retryAll() }
        header.addView(retryAll)
        body.addView(header)

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)

        renderList()
        val id = focusId
        // With a focus id the page sends that one entry at once, besides the general drain. An id
        // not found in the store still gets the drain and the status text.
        if (id != null) {
            // Put the focused save back in the queue and hand it to the sender right away
            val retrier = AppContainer.outboxSettings
            val store = retrier.outbox
            val entry = store.find(id)
            if (entry != null) {
                // Only ATTENTION entries go through requeue. A WAITING entry is sent as it is.
                if (entry.status == ItemStatus.ATTENTION) store.requeue(id)
                // Read the entry again so the send uses the stored state after requeue, not the
                // copy read before it.
                val fresh = store.find(id)
                if (fresh != null) {
                    // In use until its send ends, so the drain below leaves it to this send.
                    synchronized(store.lock) { store.pendingById[id] = true }
                    // The send runs on the outbox settings' scope, not the page's. The finally
                    // call runs whether the send returns, throws or is cancelled.
                    retrier.scope.launch { try { retrier.runner.send(PendingBatch(listOf(fresh))) } finally { store.discardIfCancelled(id) } }
                }
            }
            status.text = "Trying again…"
            // drainOnce also covers every other queued entry. The status text stays until a later
            // renderList rewrites it.
            host.scope.launch { runner.drainOnce() }
            return page
        }
        return page
    }

    override fun onShow() {
        // onShow can come before build, so the check skips rendering until list exists.
        if (::list.isInitialized) renderList()
    }

    fun renderList() {
        val ctx = host.context
        list.removeAllViews()

        if (!cleaned) {
            cleaned = true
            // Drop cancelled saves that are no longer in use
            synchronized(outbox.lock) {
                val stale = outbox.all().filter {
                    it.status == ItemStatus.CANCELLED && !outbox.pendingById.containsKey(it.id)
                }
                for (entry in stale) outbox.remove(entry.id)
            }
        }

        val items = outbox.all().filter { it.status != ItemStatus.CANCELLED }
        retryAll.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE

        // For example, 3 waiting and 1 attention entries give "3 waiting, 1 need a fix"; with no
        // attention entries the suffix is left out.
        if (!retrying) {
            val waiting = items.count { it.status == ItemStatus.WAITING }
            val attention = items.count { it.status == ItemStatus.ATTENTION }
            status.text = "$waiting waiting" +
                if (attention > 0) ", $attention need a fix" else ""
        }

        if (items.isEmpty()) {
            list.addView(AssistantUi.createSectionHeaderTheme(
                ctx,
                "Nothing is waiting. Saves that fail because Odoo cannot be reached are kept here " +
                    "and retried automatically."))
            return
        }

        val now = System.currentTimeMillis()
        for (entry in items) {
            list.addView(buildItemRow(host.context, entry, now))
        }
    }

    private fun buildItemRow(ctx: Context, entry: OutboxEntry, now: Long): View {
        val row = AssistantUi.createPaddedLayoutDefault(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = AssistantUi.dpToPx(ctx, 8) }
        }

        val titleRow = AssistantUi.createRowLayout(ctx)
        // A blank title falls back to the target record's name, or to an empty string when there
        // is no target.
        val title = if (entry.title.isNullOrBlank()) entry.target?.record?.recordName.orEmpty() else entry.title
        titleRow.addView(AssistantUi.createText(ctx, title, 14f,
            DesignSettings.getThemeColors().textPrimary, bold = true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        titleRow.addView(AssistantUi.createLabel(ctx, ModelLabels.modelName(entry.target?.model.orEmpty()),
            DesignSettings.getThemeColors().textMuted, AssistantUi.getLinkColor()))
        row.addView(titleRow)

        val statusLine = when (entry.status) {
            ItemStatus.WAITING ->
                if (entry.attempts == 0) "Waiting to be sent"
                else {
                    // Example: nextAttemptAt 2500 ms ahead gives 2500 / 1000 + 1 = 3, so "in 3 s".
                    // The +1 keeps a wait under a second from reading 0 s, and a time already
                    // passed reads "now".
                    val next = entry.nextAttemptAt
                    "Try ${entry.attempts} failed. Next try " +
                        (if (next <= now) "now" else "in ${(next - now) / 1000 + 1L} s") + "."
                }
            ItemStatus.DONE -> "Saved to Odoo " + AssistantUi.formatTimeAgo(now, entry.completedAt)
            ItemStatus.ATTENTION -> "Needs a fix. Tap Try again, or Discard to drop it."
            ItemStatus.CANCELLED -> "Cancelled"
        }
        val statusColor = if (entry.status == ItemStatus.ATTENTION) DesignSettings.getThemeColors().danger
            else DesignSettings.getThemeColors().textSecondary
        row.addView(AssistantUi.createText(ctx, statusLine, 12f, statusColor))

        val savedLabel = ModelLabels.savedAs(entry.resultModel, entry.title)
        // The saved-as line and its long-press copy appear only for DONE entries with a non-blank
        // label.
        val savedAs = if (savedLabel.isBlank() || entry.status != ItemStatus.DONE) null else savedLabel
        if (savedAs != null) {
            row.addView(AssistantUi.createText(ctx, "Saved as $savedAs", 12f,
                DesignSettings.getThemeColors().textSecondary))
            ModelLabels.attachCopyOnLongClick(row, savedAs)
        }

        // A missing expected company id is passed on as 0.
        CompanyChips.addCompanyChip(row, entry.options.expectCompanyId ?: 0, "", 4)

        val error = entry.lastError.orEmpty()
        // Error text shows only for entries not yet saved. A known template key gives its message,
        // text containing "Odoo error:" gives a fixed advice line, and anything else goes through
        // OdooErrors.userMessage with the UNKNOWN kind.
        if (!error.isBlank() && entry.status != ItemStatus.DONE) {
            val lineText = if (error.isBlank()) "" else {
                val template = OdooErrors.templates[error]
                if (template != null) template.message
                else if (error.contains("Odoo error:"))
                    if (error.isBlank()) "Odoo could not save this. Tap Try again. If it fails again, " +
                        "tap Copy details and send it to your administrator."
                    else "Odoo could not save this and gave a technical reason. " +
                        "Tap Try again. If it fails again, tap Copy details and send it to your administrator."
                else OdooErrors.userMessage(error, "UNKNOWN")
            }
            row.addView(AssistantUi.createText(ctx, lineText, 12f,
                DesignSettings.getThemeColors().textSecondary))
        }

        if (entry.status == ItemStatus.WAITING || entry.status == ItemStatus.ATTENTION) {
            val actions = AssistantUi.createRowLayout(ctx)
            val tryAgain = AssistantUi.createButton(ctx, "Try again", false) { retrySingle(entry) }
            tryAgain.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = AssistantUi.dpToPx(ctx, 8)
                topMargin = AssistantUi.dpToPx(ctx, 8)
            }
            actions.addView(tryAgain)
            // The sending check is made when the row is built, so it shows the runner's state at
            // the last render. While an entry is being sent, Discard is replaced by a note.
            if (AppContainer.sendRunner.sending.contains(entry.id)) {
                val msg = AssistantUi.createText(ctx, "Sending now…", 13f,
                    DesignSettings.getThemeColors().textSecondary)
                msg.setPadding(AssistantUi.dpToPx(ctx, 8), AssistantUi.dpToPx(ctx, 12), 0, 0)
                actions.addView(msg)
            } else {
                val discard = ButtonFactory.negativeActionButton(ctx, "Discard", null) { discardSingle(entry) }
                discard.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = AssistantUi.dpToPx(ctx, 8) }
                actions.addView(discard)
            }
            row.addView(actions)
        }
        return row
    }

    private fun retrySingle(entry: OutboxEntry) {
        // The button exists only on WAITING and ATTENTION rows. The list is not rendered again
        // here, so rows keep their old state until the next renderList.
        outbox.requeue(entry.id)
        status.text = "Trying again…"
        host.scope.launch { runner.drainOnce() }
    }

    fun retryAll() {
        if (retrying) return
        retrying = true
        status.text = "Trying…"
        // The flag and the "Trying…" text are set before the launch, so a tap during the pass
        // returns at once.
        host.scope.launch {
            // Every WAITING or ATTENTION entry goes through requeue before a single drain pass.
            outbox.all().filter {
                it.status == ItemStatus.ATTENTION || it.status == ItemStatus.WAITING
            }.forEach { outbox.requeue(it.id) }
            runner.drainOnce()
            // Cleared before renderList so the rebuilt status line shows the new counts again.
            retrying = false
            renderList()
        }
    }

    private fun discardSingle(entry: OutboxEntry) {
        // Discard only marks the entry CANCELLED, which renderList hides. The entry is deleted
        // only by the one-time sweep of a later page instance, and only when it is not in use.
        outbox.find(entry.id)?.let { outbox.update(it.copy(status = ItemStatus.CANCELLED)) }
        renderList()
    }
}
