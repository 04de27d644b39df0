/*
 * Builds the "Next" row shown after a save, then records each finished save as a reminder, learned
 * field counts, daily stats, a capture-log line, a recent entry and an undo entry. saveActivity
 * writes learned values into the per-account connection store: one entry per scope, with per-field
 * counts of how often each value was chosen. refreshOffers reads those counts back by tier,
 * applies the confident values to the form and hands the others to refreshOfferList for the card.
 * refreshSuggestedModule builds the follow-up chip from the learnedItems that refreshOffers left,
 * so it sees fresh data only after refreshOffers has run. Both methods that touch the store hold
 * its monitor, and lastOfferKey and lastFollowUpKey skip rebuilding when nothing relevant changed.
 */
package app.action

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.dispatch.AppServices
import app.activity2.DailyStats
import app.activity2.StatsEvent
import app.capture.model.CaptureMode2
import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.capture.model.SaveHelper
import app.capture.model.SaveSteps
import app.dispatch2.SaveResult
import app.rules.Confidence
import app.rules.ConnectionStore
import app.rules.CrmFields
import app.rules.FollowUpSuggestion
import app.rules.FollowUpSuggestions
import app.rules.FormLearner
import app.rules.IdsAndNames
import app.rules.IntentType
import app.rules.Learned
import app.rules.ScopeTier
import app.ui.ContactDataBuilder
import app.ui.ContactPayload as FollowUpController
import app.ui.ScreenActions
import app.ui3.TextStyle2
import app.ui3.Tone
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.ContactKeys
import com.synoria.capture.R
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import app.capture.model.ChoiceValue
import app.capture.model.FollowUp
import app.capture.model.ModelInfo
import app.dispatch.OdooHelper2
import app.reminder.ReminderScheduler

/** Owns the activity panel's state and behaviour: the "Next" action row, save bookkeeping, live
 *  form learning and the follow-up suggestion. */
class ActivityPanel(val host: ContactDataBuilder) {

    // Holds the follow-up view.
    val actionsLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // Holds the learned-values card.
    val contentLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // Holds the one-tap follow-up chip.
    val followUpLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // Stays hidden until showFollowUp receives a non-null suggestion.
        visibility = View.GONE
        // Padding is given in dp and converted to pixels: 16 at the start and end, 8 at the top
        // and none at the bottom.
        setPaddingRelative(ContactViews.dpToPx(ctx, 16), ContactViews.dpToPx(ctx, 8), ContactViews.dpToPx(ctx, 16), 0)
    }
    /**
     * Starts hidden, and a tap hands the work to the host's saveAndNext.
     */
    val saveAndNextButton = ButtonFactory.compactSecondaryButton(ctx, "Save and next") { host.saveAndNext() }.apply { visibility = View.GONE }
    /**
     * A suggestion picked in this view goes through scheduleFollowUp, the same path the one-tap
     * chip uses.
     */
    val followUpView = FollowUpView(ctx) { scheduleFollowUp(it) }
    /**
     * Being lazy, host.createActionSheet runs only when .value is first read.
     */
    val actionSheet = lazy { host.createActionSheet() }

    /** Gates [refreshSuggestedModule] so the suggestion is only rebuilt when its inputs change. */
    var lastFollowUpKey = ""
    /** Gates [refreshOffers] so the store is only read again when the contact's clues change. */
    var lastOfferKey = ""
    /** The form's state before and after each save still running, by plan id; the save's result takes its entry out. */
    val pendingSnapshots = HashMap<String, SnapshotState>()
    /**
     * The values refreshOffers applied to the form by itself, replaced on each fresh read. The
     * card shows them as already learned.
     */
    var pendingOffers: MutableList<Learned> = mutableListOf()
    /**
     * The values refreshOffers found but only offers, shown on the card as suggestions.
     */
    var alternateOffers: List<Learned> = emptyList()
    var learnedItems: List<Learned> = emptyList()
    /**
     * Field name to ids and names, filled by loadLearnedValues. It is empty when the form has no
     * saved values.
     */
    var learnedMap: Map<String, IdsAndNames> = emptyMap()

    init {
        // Placed at construction, so the follow-up view is always the first child of
        // actionsLayout.
        actionsLayout.addView(followUpView, ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 0))
        actionsLayout.visibility = View.VISIBLE
    }

    val selectionJobs = ConcurrentHashMap<Any, Any>()

    var suggestionSource: ScreenActions? = null
    /**
     * Created by refreshOfferList on first use, and removed and cleared when learning is switched
     * off.
     */
    var suggestionsView: SuggestionCard? = null
    var pendingRefresh = false
    /**
     * The payload last read by loadLearnedValues.
     */
    var currentEntry: FollowUpController? = null

    /** "Next" actions shown after a save: add the record to a screen, and post a template. */
    fun buildActionRow(result: SaveResult, data: FollowUpController): ToneLayout {
        val row = ToneLayout(ctx, rowPadH = 12, rowPadV = 2)
        row.addView(ContactViews.createText(ctx, "Next", TextStyle2.CaptionStrong, true))
        // The button needs a stored record of a listed model. For example, crm.lead with id 42
        // gets it, but id 0 or an unlisted model does not.
        if (result.id > 0 && supportedModels.contains(result.model))
            row.addView(
                ButtonFactory.secondaryLabelButton(ctx, "Add screen", R.drawable.ic_plus) {
                    host.addToScreen(result)
                },
                ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 8)
            )
        // Controlled by the sh_templates preference, which counts as on when it is unset.
        if (AppServices.recentsSettings().prefs.getBoolean("sh_templates", true))
            row.addView(
                ButtonFactory.secondaryLabelButton(ctx, "Template", R.drawable.ic_chat) {
                    host.showTemplates(data, result)
                },
                ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 8)
            )
        return row
    }

    /** Collect the values the user entered or accepted from learning, as ids and names per field. */
    fun loadLearnedValues() {
        // Takes one snapshot of the host's form and keeps it in currentEntry.
        val data = host.toPayload()
        currentEntry = data
        val form = data.savedValues
        learnedMap = if (form != null) {
            val map = LinkedHashMap<String, IdsAndNames>()
            // A LinkedHashMap keeps the fields in the order the type lists them.
            for (field in CrmFields.fieldsForType(data.lastSummary)) {
                val name = field.name
                if (!form.has(name)) continue
                val source = form.sourceOf(name)
                // Values from any other source, such as defaults, are not treated as learned.
                if (source != "user" && source != "learned") continue
                when (val value = form.valueOf(name)) {
                    is IdNameRecord -> {
                        // A single record is kept only when its id is positive.
                        if (value.id > 0) map[name] = IdsAndNames(listOf(value.id), listOf(value.name))
                    }
                    is List<*> -> {
                        // Non-record elements are dropped, and an empty result skips the field.
                        // For example, records (3,"A") and (5,"B") give ids [3,5] and names [A,B].
                        val records = value.filterIsInstance<IdNameRecord>().ifEmpty { null }
                        if (records != null)
                            map[name] = IdsAndNames(records.map { it.id }, records.map { it.name })
                    }
                }
            }
            map
        } else {
            emptyMap()
        }
    }

    /**
     * A getter, so it reads host.screen.context on every access. This is why the field
     * initializers above can use it, and host.screen must already exist when the panel is built.
     */
    val ctx: Context get() = host.screen.context

    fun scheduleFollowUp(suggestion: FollowUpSuggestion) {
        // If the calendar row is absent, nothing is scheduled, but the message below is still
        // shown.
        host.screen.options.calendarRow?.onToggle(true, suggestion.activity, suggestion.date, suggestion.kind.scheduleClock)
        host.showError("Follow-up: ${suggestion.label}")
    }

    /** Records a finished save: reminder, learning, recents, capture log and undo. */
    fun saveActivity(plan: CapturePlan, decisions: SaveSteps, data: FollowUpController,
                     learned: Map<String, IdsAndNames>): SaveResult? {
        // Without a main step, the method returns null and records nothing.
        val contact = decisions.mainStep() ?: return null
        val action = SaveHelper.resolveAction(plan)
        // A save counts as created only for a NEW action on a type that has a default model.
        val created = action == CaptureMode2.NEW && plan.type.defaultModel != null
        // The model comes from the saved step, then the type's default, then an empty string.
        val model = contact.value.model.ifEmpty { plan.type.defaultModel ?: "" }
        val id = contact.value.id
        // The title falls back from the value under the name field (or "name") to data.form, then
        // to data.scope.
        val title = ((plan.values[plan.type.nameField ?: "name"] as? String) ?: "")
            .ifBlank { data.form }.ifBlank { data.scope }
        val todo = SaveResult()
        todo.model = model
        todo.id = id
        todo.title = title
        todo.created = created
        // Taken once so the capture log and the undo entry share the same timestamp.
        val createdAt = System.currentTimeMillis()
        val ctx = ctx
        val event = plan.event
        val who = data.scope.ifBlank { data.followUpView }
        val service = data.service
        // A reminder that can't be scheduled must not fail the save.
        runCatching {
            // No reminder is set without an event or a positive record id.
            if (event == null || id <= 0) return@runCatching
            // A summary with no readable time means no reminder. A malformed due date throws on
            // the next line and is swallowed by runCatching.
            val time = ReminderText.parseTime(event.summary) ?: return@runCatching
            val date = LocalDate.parse(event.dueDate)
            ReminderScheduler.schedule(ctx.applicationContext, event.summary, who, title, date, time, service, model, id)
        }
        // Learning runs only for created records while sh_learned is on, and it is on when unset.
        if (AppServices.recentsSettings().prefs.getBoolean("sh_learned", true) && todo.created) {
            val account = AppServices.accountKey()
            if (account.isNotEmpty()) {
                // A copy, so the pseudo-fields added below never reach the caller's map.
                val fields = LinkedHashMap(learned)
                val savedEvent = plan.event
                if (savedEvent != null) {
                    savedEvent.activityType?.let { type ->
                        fields["@activity_type"] = IdsAndNames(listOf(type.id), listOf(type.name))
                    }
                    // Days from today to the due date, or null if the date can't be parsed.
                    val gap = runCatching {
                        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(savedEvent.dueDate)).toInt()
                    }.getOrNull()
                    // Only gaps of 1 to 90 days are learned. A due date 7 days ahead stores ids
                    // [7] and names ["7 days"], while today, past dates or gaps beyond 90 are
                    // skipped.
                    if (gap != null && gap in 1..90)
                        fields["@gap_days"] = IdsAndNames(listOf(gap), listOf(if (gap == 1) "1 day" else "$gap days"))
                }
                if (fields.isNotEmpty()) {
                    // Each scope key with the label it is shown under.
                    val scopes = ArrayList<Pair<String, String>>()
                    val label = data.scope.ifBlank { data.followUpView }
                    // One scope per match key, each shown under the contact's label.
                    for (clue in ContactKeys.buildMatchKeys(data.service, data.chatSource, label))
                        scopes.add(clue to label)
                    // The app scope is added only when the draft hashes to a key.
                    ContactKeys.hashKey(data.pendingDraft)?.let { scopes.add(it to data.pendingDraft) }
                    val store = AppServices.connectionStore()
                    val typeId = data.lastSummary
                    // This is the same lock refreshOffers takes, so reads never see a half-written
                    // update.
                    synchronized(store) {
                        if (fields.isNotEmpty()) {
                            val now = System.currentTimeMillis()
                            // refreshOffers passes false and treats null as nothing learned. This
                            // call passes true and asserts that the result is non-null.
                            val conn = store.getConn(account, typeId, true)!!
                            val scopeMap = conn.getJSONObject("scopes")
                            // Every contact and app scope, plus the global "g" scope labelled
                            // "you", receives the same fields.
                            for ((key, scopeLabel) in scopes + ("g" to "you")) {
                                var scope = scopeMap.optJSONObject(key)
                                if (scope == null) {
                                    scope = JSONObject().put("label", scopeLabel).put("f", JSONObject())
                                    scopeMap.put(key, scope)
                                }
                                // Refreshed on each save; the scope pruning below drops the oldest
                                // by this time.
                                scope.put("at", now)
                                // A blank label never overwrites one stored earlier.
                                if (scopeLabel.isNotBlank()) scope.put("label", scopeLabel)
                                val fieldMap = scope.getJSONObject("f")
                                for ((field, value) in fields) {
                                    var entry = fieldMap.optJSONObject(field)
                                    if (entry == null) {
                                        entry = JSONObject().put("n", 0).put("vals", JSONObject())
                                        fieldMap.put(field, entry)
                                    }
                                    // n counts this field's saves in the scope across all values.
                                    // It is not lowered when a value is dropped below.
                                    entry.put("n", entry.optInt("n") + 1).put("at", now)
                                    val vals = entry.getJSONObject("vals")
                                    // Values are keyed by joinIds. c counts the saves that chose
                                    // this value, while ids and names keep the latest ones.
                                    var choice = vals.optJSONObject(value.joinIds())
                                    if (choice == null) {
                                        choice = JSONObject().put("c", 0)
                                        vals.put(value.joinIds(), choice)
                                    }
                                    choice.put("c", choice.optInt("c") + 1).put("at", now)
                                        .put("ids", JSONArray(value.ids))
                                        .put("names", JSONArray(value.names))
                                    // Keep at most four values per field: drop the least used, oldest first.
                                    if (vals.length() > 4) {
                                        // The value just saved is never dropped. For example, with
                                        // values at counts 3, 1 (older), 1 (newer), 2 and the new
                                        // 1, the older count-1 value goes.
                                        vals.keys().asSequence()
                                            .filter { it != value.joinIds() }
                                            .minWithOrNull(compareBy<String>(
                                                { vals.getJSONObject(it).optInt("c") },
                                                { vals.getJSONObject(it).optLong("at") }))
                                            ?.let { vals.remove(it) }
                                    }
                                }
                            }
                            // Holds only this save's fields and replaces the previous "last"
                            // entirely.
                            val last = JSONObject()
                            for ((field, value) in fields)
                                last.put(field, JSONObject().put("ids", JSONArray(value.ids)).put("names", JSONArray(value.names)))
                            conn.put("last", last).put("lastAt", now)
                            // Keep at most 250 scopes besides the global one: drop the oldest.
                            val keys = scopeMap.keys().asSequence().filter { it != "g" }.toList()
                            if (keys.size > 250) {
                                keys.sortedWith(compareBy<String> { scopeMap.getJSONObject(it).optLong("at") })
                                    .take(keys.size - 250)
                                    .forEach { scopeMap.remove(it) }
                            }
                            // Stamps the account's entry with the same time, then writes the store
                            // while the lock is still held.
                            store.root().getJSONObject("conns").getJSONObject(account).put("at", now)
                            store.save()
                        }
                    }
                }
            }
        }
        // Stats, the capture log and recents count only created records.
        if (todo.created) {
            DailyStats.record(AppServices.statsPrefs(), StatsEvent.CAPTURED)
            if (todo.id > 0 && todo.model.isNotEmpty()) {
                val log = AppServices.captureLog()
                // One JSON line per capture: model, id, title, service, account key and the save
                // time.
                log.lines.append(
                    JSONObject().put("m", todo.model).put("i", todo.id).put("t", todo.title).put("p", data.service)
                        .put("c", AppServices.accountKey()).put("at", createdAt).toString()
                )
                var store = AppServices.recentsFile()
                // With recents switched off, store becomes null and the safe call skips addRecent.
                if (!AppServices.recentsSettings().isRecentsEnabled()) store = null
                store?.addRecent(data.scope.ifBlank { data.followUpView }.ifBlank { todo.title }, todo.id, data.service, todo.model, "captured")
                // Runs on the IO dispatcher in the screen's scope, so the save returns without
                // waiting for it.
                host.screen.scope.launch(Dispatchers.IO) { host.onRecordCaptured() }
            }
        } else if (action == CaptureMode2.NOTE || action == CaptureMode2.ATTACH) {
            var recentsFile2 = AppServices.recentsFile()
            if (!AppServices.recentsSettings().isRecentsEnabled()) recentsFile2 = null
            recentsFile2?.addRecent(data.scope.ifBlank { todo.title }, todo.id,
                data.service, todo.model, "captured")
        }
        // Undo: one tap reverses a freshly created record.
        if (todo.created && todo.id > 0 && AppServices.recentsSettings().prefs.getBoolean("sh_undo", true))
            // Runs in the screen's scope on its default dispatcher, carrying the same createdAt as
            // the log line.
            host.screen.scope.launch { host.rememberUndoable(plan, decisions, createdAt, todo) }
        // The result is returned even when nothing was created, for example for notes.
        return todo
    }

    /** Read the learned values for the current contact from the learning store, apply the confident
     *  ones to the form and offer the rest. */
    fun refreshOffers(data: FollowUpController) {
        // Switching learning off removes the card and resets the key, so turning it back on reads
        // the store again.
        if (!AppServices.recentsSettings().prefs.getBoolean("sh_learned", true)) {
            suggestionsView?.let { contentLayout.removeView(it) }
            suggestionsView = null
            learnedItems = emptyList()
            lastOfferKey = ""
            return
        }
        val account = AppServices.accountKey()
        // Returns without touching lastOfferKey, so a later call retries once the account and form
        // are ready.
        if (account.isEmpty() || !data.switchSeeded || data.savedValues == null)
            return
        val clues = ContactKeys.buildMatchKeys(data.service, data.chatSource, data.scope.ifBlank { data.followUpView })
        val type = data.lastSummary
        // For example, type "lead" with clues a and b and no draft hash gives "lead|a,b|".
        val offerKey = "$type|${clues.joinToString(",")}|${ContactKeys.hashKey(data.pendingDraft).orEmpty()}"
        if (offerKey == lastOfferKey) return
        lastOfferKey = offerKey
        val store = AppServices.connectionStore()
        val app = ContactKeys.hashKey(data.pendingDraft)
        val draft = data.pendingDraft
        val trackedFields = CrmFields.fieldsForType(type).filter(CrmFields::isFollowUpField)
        val found: List<Learned> = synchronized(store) {
            // With no stored connection for this account and type, nothing is found.
            val model = store.getConn(account, type, false) ?: return@synchronized emptyList()
            val fields = model.getJSONObject("scopes")
            // Contact scopes first, then the app scope, then the global one.
            val hits = ArrayList<Triple<ScopeTier, String, JSONObject>>()
            for (clue in clues) fields.optJSONObject(clue)?.let { hits.add(Triple(ScopeTier.CONTACT, clue, it)) }
            if (app != null) fields.optJSONObject(app)?.let { hits.add(Triple(ScopeTier.APP, app, it)) }
            fields.optJSONObject("g")?.let { hits.add(Triple(ScopeTier.GLOBAL, "g", it)) }
            val kept = mutableListOf<Learned>()
            for (field in trackedFields) {
                // Hits are ordered contact, then app, then global. The break below keeps the first
                // scope whose dominant value reaches 0.4, so lower tiers fill in only when higher
                // ones have nothing.
                for ((tier, scopeKey, json) in hits) {
                    val dominant = ConnectionStore.pickDominant(json.optJSONObject("f")?.optJSONObject(field.name)) ?: continue
                    // The dominant value's share, for example 3 of 4 gives 0.75.
                    val confidence = dominant.top.toDouble() / dominant.count
                    if (confidence < .4) continue
                    // Example: a top of 2 out of 3 (0.67) is AUTO in a contact scope but only
                    // OFFER globally, which needs a top of 3 and 0.7. An app scope needs only 0.6.
                    val machine = when (tier) {
                        ScopeTier.APP -> confidence >= .6
                        ScopeTier.CONTACT -> dominant.top >= 2 && confidence >= .6
                        ScopeTier.GLOBAL -> dominant.top >= 3 && confidence >= .7
                    }
                    // When the scope has no label, the description uses the draft instead.
                    val names = json.optString("label", "")
                    kept += Learned(
                        type,
                        field.name,
                        field.label,
                        dominant.value,
                        tier,
                        scopeKey,
                        names,
                        dominant.top,
                        dominant.count,
                        if (machine) Confidence.AUTO else Confidence.OFFER,
                        ConnectionStore.describeChoice(field.label, dominant.value, tier, names.ifEmpty { draft }, dominant.top, dominant.count)
                    )
                    break
                }
            }
            kept
        }
        learnedItems = found
        // Destructured through the component functions declared at the end of this file.
        val (autoItems, offerItems) = FormLearner.splitLearned(found, data.savedValues)
        val form = data.savedValues!!
        // AUTO values are written straight into the form's saved values.
        autoItems.forEach {
            FormLearner.applyLearned(form, it)
        }
        // Auto-applied items are replaced on each fresh read. refreshOfferList keeps only the first
        // per field.
        pendingOffers.clear()
        pendingOffers.addAll(autoItems)
        alternateOffers = offerItems
        refreshOfferList(data)
    }

    /** Show the follow-up suggestion built from the learned gap and activity type. */
    fun refreshSuggestedModule(data: FollowUpController) {
        // The follow-up chip is on when sh_followup is unset.
        val enabled = AppServices.recentsSettings().prefs.getBoolean("sh_followup", true)
        if (enabled && data.isKnownContact) {
            val service = data.service
            val byField = learnedItems.associateBy { it.field }
            // The first stored id of the learned gap, or null when nothing was learned.
            val gapDays = byField["@gap_days"]?.value?.let { it.ids.firstOrNull() as Int? }
            val outcome = byField["@activity_type"]?.value?.joinNames()?.let { stored ->
                IntentType.values().firstOrNull { it.label.equals(stored, ignoreCase = true) }
                    ?: IntentType.TODO.takeIf {
                        stored.equals("todo", true) || stored.equals("to do", true) || stored.equals("to-do", true)
                    }
            }
            val now = ZonedDateTime.now()
            // Today's date is part of the key, so the same contact gets a fresh suggestion on the
            // next day.
            val suggestionKey = listOf(
                data.context.hashCode(), data.scope, service.isNotBlank(), gapDays, outcome, now.toLocalDate()
            ).joinToString("|")
            if (suggestionKey == lastFollowUpKey) return
            lastFollowUpKey = suggestionKey
            val name = data.scope.ifBlank { data.followUpView }
            // The name falls back to the service and is trimmed.
            val offer = FollowUpSuggestions.suggest(
                data.context, name.ifBlank { service }.trim(),
                now, service.isNotBlank(), gapDays, outcome,
            )
            // Rebinding keeps the key the user had already selected.
            followUpView.bind(offer, followUpView.selectedKey)
            showFollowUp(offer.main)
            return
        }
        // When the feature is off or the contact is unknown, the key is cleared so the suggestion
        // is rebuilt once it applies again.
        lastFollowUpKey = ""
        followUpView.visibility = View.GONE
        showFollowUp(null)
    }

    /** Create the learned-values card on first use and show the applied and offered values. */
    fun refreshOfferList(data: FollowUpController) {
        val store = AppServices.connectionStore()
        val account = AppServices.accountKey()
        val type = data.lastSummary
        // History is offered only for these five types, and only when the store holds last choices
        // for them.
        val repeated: (() -> Unit)? =
            if (store.getLastChoices(account, type).isNotEmpty() &&
                listOf("lead", "applicant", "ticket", "task", "contact").contains(type)
            ) {
                { host.showLearnedHistory() }
            } else {
                null
            }
        var card = suggestionsView
        // The card is built once. Its callbacks, including onShowHistory, are fixed at that
        // moment, and later calls only update its lists.
        if (card == null) {
            card = SuggestionCard(ctx,
                onUse = { host.useSuggestion(it) },
                onFill = { host.fillSuggestion(it) },
                onInclude = { host.includeSuggestion(it) },
                onShowHistory = repeated
            )
            suggestionsView = card
            contentLayout.addView(card, ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 0))
        }
        // Only the first applied value per field is shown.
        card.learned = pendingOffers.distinctBy { it.field }
        card.suggested = alternateOffers
        card.render()
    }

    fun showFollowUp(suggestion: FollowUpSuggestion?) {
        // Cleared first, so at most one chip is ever present.
        followUpLayout.removeAllViews()
        if (suggestion == null) {
            followUpLayout.visibility = View.GONE
            return
        }
        // One tap schedules the suggested follow-up.
        followUpLayout.addView(ContactViews.createChip(ctx, "Follow-up: ${suggestion.label}", Tone.Accent,
            "Add follow-up: ${suggestion.label}", 1) { scheduleFollowUp(suggestion) },
            ContactViews.createLayoutParamsDefaults(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 24, ctx, 0))
        // Shown only after the chip is added; the null branch above hides it.
        followUpLayout.visibility = View.VISIBLE
    }

    /**
     * Holds the Odoo model names that buildActionRow checks before adding the "Add screen" button.
     */
    companion object {
        /** Models whose saved records can be added to a screen from the "Next" row. */
        val supportedModels = setOf("crm.lead", "res.partner", "hr.applicant", "helpdesk.ticket", "project.task")
    }
}

// The names this panel reads on the capture types, under which they hold the same values.

/** The Odoo model a capture type creates ([ModelInfo.model]). */
private val ModelInfo.defaultModel: String? get() = model

/** The field holding a record's title ([ModelInfo.titleField]). */
private val ModelInfo.nameField: String? get() = titleField

/** The plan's follow-up activity ([CapturePlan.followUp]). */
private val CapturePlan.event: FollowUp? get() = followUp

/** The saved step's record model and id. */
private val ChoiceValue.model: String get() = recordModel
/**
 * Read as the saved record's id; saveActivity treats zero or negative as no stored record.
 */
private val ChoiceValue.id: Int get() = recordId

/** The activity the calendar row schedules for a suggestion: its summary, under its type's name. */
private val FollowUpSuggestion.activity: String get() = summary
/**
 * Passed as the calendar row's last argument, so that value is the intent type's label.
 */
private val IntentType.scheduleClock: String get() = label

/** FormLearner.splitLearned's pair: the values applied by themselves, then those only offered. */
@Suppress("UNCHECKED_CAST")
private operator fun OdooHelper2.component1(): List<Learned> = first as List<Learned>
/**
 * At runtime the cast checks only that the value is a List; element types are not checked until an
 * element is used.
 */
@Suppress("UNCHECKED_CAST")
private operator fun OdooHelper2.component2(): List<Learned> = second as List<Learned>
