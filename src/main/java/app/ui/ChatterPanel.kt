package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import app.ui2.NotificationUi
import app.util.DesignSettings
import app.util.ModelLabelMapper
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The chatter of one record: log an internal note or send a message to the
 * followers, and see and change who follows the record.
 */
internal class ChatterPanel(val model: String, val recordId: Int, private val name: String, private val threadId: Int, var sendMode: Boolean = false, private var draft: String = "") : Page() {

    private lateinit var kit: NotificationUi
    lateinit var host: Navigator
    /**
     * Lazy, so the layout is made only after build has set kit.
     */
    private val container: LinearLayout by lazy { kit.createVerticalLayout() }
    private var followers: List<app.core.OdooRecord>? = null
    var subscribed = false
    /** Set once the chatter's session check and load (PanelFactory 0) has started. */
    var loaded = false
    /** Set after the first tap on Send message; the next tap sends. */
    var confirmSend = false
    private var sending = false
    /** Reads the text currently in the box, so a rebuild keeps what was typed. */
    private var readDraft: (() -> String)? = null

    override fun build(host: Navigator): View {
        this.host = host; kit = NotificationUi(host.context, 2)
        render()
        host.scope.launch {
            // The first render shows no Follow button and no follower list; both appear once this
            // load finishes.
            loadFollowers()
        }
        // Shown again (a page above it closed), the one container leaves its old scroll view first.
        (container.parent as? ViewGroup)?.removeView(container)
        return ScrollView(host.context).apply { addView(container) }
    }

    /** Reads the followers, and whether the signed-in user is one of them, then shows both. */
    suspend fun loadFollowers() {
        val list = acts.followerList(model, listOf(recordId))
        val me = acts.myPartner()
        followers = list; subscribed = list.any { (it["partner_id"]?.raw as? JSONArray)?.optInt(0) == me }; render()
    }

    override fun getTitle(): String = "Chatter"

    /** The record's chatter calls (followers, message, note, follow). */
    val acts = ChatterActions(model, recordId)

    fun render() {
        readDraft?.let { draft = it() }
        container.removeAllViews()
        container.addView(kit.createText("${ModelLabelMapper.labelForModel(model)}: ${name.ifEmpty { "#$recordId" }}", 15f, DesignSettings.themeColors(host.context).accent, true))

        if (sendMode) {
            // Index 1 is "Send message"; switching modes rebuilds the whole panel.
            val toggle = kit.createList(listOf("Log note", "Send message"), 1) { i, _ -> sendMode = i == 1; render() }
            container.addView(toggle.second)
            container.addView(kit.createCaption("Goes to the followers and is e-mailed to them, like Send message in Odoo.", 12f))
        } else {
            container.addView(kit.createList(listOf("Log note", "Send message"), 0) { i, _ -> sendMode = i == 1; render() }.second)
            container.addView(kit.createCaption("Internal note: only your colleagues see it, nobody is e-mailed.", 12f))
        }
        val box = AssistantUi.createEditText(kit.context, if (sendMode) "Write a message…" else "Write a note…", 1, 5)
        box.setText(draft)
        readDraft = { box.text.toString() }
        container.addView(box)
        val count = followers?.size
        val row = kit.createRow()
        // Guards against posting the same text twice.
        row.addView(kit.createButton(if (sendMode) (if (confirmSend) "Tap again: send to ${count ?: "the"} followers" else "Send message") else "Log note", {
            val text = box.text.toString().trim()
            // Blank text or a send already in flight is ignored.
            if (text.isBlank() || sending) return@createButton Unit
            if (sendMode && !confirmSend) {
                // The first tap only asks for confirmation; the text is kept in draft so the
                // rebuilt box still holds it.
                confirmSend = true; draft = text; render(); return@createButton Unit
            }
            // Set before launching so further taps do nothing while posting; the page closes
            // afterwards.
            sending = true
            host.scope.launch {
                if (sendMode) acts.sendMessage(threadId, text) else acts.logNote(threadId, text)
                host.finish()
            }
        }, true))
        if (followers != null) {
            row.addView(kit.createButton(if (subscribed) "Unfollow" else "Follow", {
                host.scope.launch {
                    if (subscribed) acts.unsubscribe(model, recordId) else acts.subscribe(model, recordId)
                    loadFollowers()
                }
            }, false))
        }
        container.addView(row)

        // A follower without a partner_id is listed as "?".
        followers?.let { container.addView(kit.createCountLabel(it.size, "Followers")); if (it.isEmpty()) container.addView(kit.createCaption("Nobody follows this record yet.", 12f)) else container.addView(kit.createCaption(it.joinToString(", ") { f -> f["partner_id"]?.display() ?: "?" }, 12f)) }
    }
}
