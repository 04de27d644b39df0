/*
 * Runs one action chosen by an integer kind, casting target and argument to the types that branch
 * expects and returning either Unit or a computed value. The caller must pair each kind with
 * matching target and argument types, or the casts throw ClassCastException. Every branch for
 * kinds 0 to 28 returns, so any other kind falls through to the final block, which toggles an
 * email in an ActivityFormHolder's selection. Branches 3, 17 and 19 block or reach the server, and
 * kind 2 hands its work to a new thread.
 */
package app.calls

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import app.activity3.ButtonAction
import app.activity3.PlanLabel
import app.assist.state.Suggestion
import app.bubble.EdgeTabStatus as BubbleTimes
import app.bubble.HideDuration
import app.calendar.CalendarAccessStatus
import app.assist.state.TextNormalizer
import app.capture.CaptureReview
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.form.AppSettings
import app.form.PlanCache
import app.form.SettingsData
import app.media.AttachVault
import app.media.FolderEntry
import app.media.ShareMode
import app.media.UiHelpers
import app.odoo.sync.CtxRecord
import app.odoo.sync.OdooCaptureFields
import app.odoo.sync.RecordKind
import app.odoo.sync.RecordSearcher
import app.review.ActionsState
import app.review.CallRecordPair
import app.ui.ActivityForm
import app.ui.AssistSettingsPage
import app.ui.CalendarCheckScreen as CalendarSetupScreen
import app.ui.ChatterPanel
import app.ui.ConnectionState as ActivityAction
import app.ui.IntegrationsPage
import app.ui.Navigator
import app.ui.NewMeetingScreen
import app.ui.SyncStateCoroutine
import app.ui3.AlertBanner
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.util.RecordNameLoader
import app.widgets.TextStyle
import com.synoria.capture.service.OverlayService
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import odoo.ActivityItem
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind
import support.Listing
import app.activity3.ActivityDraft as ActivityUpdate
import app.activity3.ActivityRepository
import app.bubble.BubbleOptions
import app.capture.ClientPool
import app.core.Carrier
import app.capture.model.OdooClient
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem as ActivityRow
import app.overlay2.OverlayUtils
import app.overlay.PopupView
import app.summary.CardId
import app.summary.CardResult
import app.summary.CardStatus
import app.filter.OdooSummaryBuilder
import app.ui.ActivityEditor
import app.ui.ActivityFormHolder
import app.support.CallBridge as LayoutListener
import app.calls.ResultKind as RecordType
import app.calls.CallLookup as CaptureController
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

// Runs one of several small actions, picked by [kind], on [target] and [argument].
class ActionDispatcher(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    /**
     * Returns Unit for UI actions. Kinds 0 and 16 return the record selection, 4 a Boolean, 5 and
     * 17 a Pair, 6 the phone lookup result, 18 an ActionResult, and 19 the builder's card result
     * or an error card.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            20 -> { val editor = target as ActivityEditor; val open = argument as ActivityUpdate
                editor.submit(open); return Unit }
            26 -> {
                val duration = target as HideDuration; val page = argument as AssistSettingsPage
                val overlay = OverlayService.instance
                if (overlay != null) {
                    // While the overlay service is running, its bubble controller performs the
                    // hide. Otherwise the end time is written to settings directly.
                    overlay.bubbleController.hide(duration, false)
                } else {
                    val hiddenUntil = duration.endsAt(System.currentTimeMillis())
                    AppSettings.update(ActivityDraft(9, hiddenUntil))
                }
                val meta = page.navigator()
                // The end time is computed again from the current clock, so the message can differ
                // by a few milliseconds from the stored value. A null value gives the text "until
                // you turn it on".
                val until = duration.endsAt(System.currentTimeMillis())
                meta.showMessage("The side rail is hidden " + (if (until == null) "until you turn it on" else "until " + BubbleTimes.timeText(until)) + ".")
                page.refresh()
                return Unit
            }
            28 -> {
                val screen = target as CalendarSetupScreen; val access = argument as CalendarAccessStatus
                // The syncing flag keeps a second sync from starting while one is running. It is
                // set, and the screen refreshed, before the coroutine launches, so the busy state
                // shows at once. Nothing happens when there is no account.
                if (!screen.syncing) {
                    val account = access.account
                    if (account != null) {
                        screen.syncing = true
                        screen.refresh()
                        screen.owner().scope().launch(block = SyncStateCoroutine(screen, account, null, 1))
                    }
                }
                return Unit
            }
            7 -> {
                val chip = target as CallLookupScreen; val ctx = argument as CtxRecord
                val intent = ctx.model
                // When chip.arg is set, the chatter opens prefilled with a call summary. For
                // example, a missed call with zero length and no number gives "Missed call,
                // private number.". A direction label of "outgoing" gives "Outgoing call" followed
                // by the formatted duration and number.
                if (chip.arg) {
                    val call = chip.host2 as CallRecord
                    val kind = if (call.missed) "Missed call" else call.direction.label().replaceFirstChar { ch -> ch.uppercase() } + " call"
                    val length = call.durationSec
                    // A length of zero or less leaves out the duration part entirely.
                    val duration = if (length > 0) ", " + SimSupport.formatDuration(length) else ""
                    val who = call.number?.let { PhoneNumbers.formatNumber(it) } ?: "private number"
                    val body = "$kind${duration}, $who."
                    chip.host.navigateTo(ChatterPanel(intent, ctx.id, ctx.title, ctx.companyId, draft = body))
                } else {
                    // Otherwise only the record's name is loaded, and ActivityDraft(3, chip)
                    // receives the result.
                    RecordNameLoader.loadName(intent, ctx.id, ctx.companyId, ActivityDraft(3, chip))
                }
                return Unit
            }
            8 -> {
                val mic = target as SheetData?; val file = argument as NoteComposer
                // Null sheet data, or a composer whose overlayView is null, leaves the model
                // untouched. The list casts are unchecked, so wrong element types only fail later,
                // when the lists are used.
                if (mic != null) {
                    val f = file.overlayView
                    if (f != null) {
                        val state = file.model
                        state.types = mic.types as List<ActivityTypeOpt>
                        state.users = mic.users as List<IdNameRecord>
                        state.stages = mic.stages as List<IdNameRecord>
                        file.populatePresets()
                    }
                }
                return Unit
            }
            9 -> {
                val file = target as NoteComposer; val host = argument as ChatLine
                val state = file.model
                val current = state.filters
                val chosen = current.manualHost
                // Toggles the manual host by record id rather than by identity. Choosing the host
                // already selected clears it, and any other choice replaces it.
                state.filters = current.copy(manualHost = if (chosen != null && chosen.record.id == host.record.id) null else host)
                file.populateActivityTargets()
                return Unit
            }
            15 -> { val sheet = target as PlanCache; val pick = argument as (SettingsData) -> Unit
                // Because the list is copy-on-write, removing the listener while listeners are
                // being dispatched does not disturb an iteration already in progress.
                val listeners = sheet.listeners as CopyOnWriteArrayList<(SettingsData) -> Unit>
                listeners.remove(pick); return Unit }
            22 -> { val mode = target as ShareMode; val nav = argument as IntegrationsPage
                // The enum constant's name is what gets stored, so renaming a ShareMode constant
                // changes the stored value.
                AttachVault.editor().putString("share_mode", mode.name); nav.refresh(); return Unit }
            23 -> { val folder = target as FolderEntry; val nav = argument as IntegrationsPage
                val vault = AttachVault.folders()
                // The grant is dropped from the registry before the system permission is released,
                // so the folder leaves the list even if the release fails.
                vault.registry.removeGrant(folder.uri)
                // Any exception from the release is swallowed, so the message and the refresh
                // still run.
                try {
                    vault.resolver.releasePersistableUriPermission(Uri.parse(folder.uri), 1)
                } catch (e: Exception) {
                    // a failed release is ignored
                }
                nav.host.showMessage("Access to ${folder.label} removed"); nav.refresh(); return Unit }
            24 -> { val nav = target as Navigator; val input = argument as EditText
                val clipboard = nav.context().getSystemService("clipboard") as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("Quick Capture settings", input.text.toString()))
                nav.showMessage("Copied"); return Unit }
            0 -> {
                val kind = target as RecordKind; val scope = argument as ItemCollector
                // Kinds 0 and 16 make the same call and differ only in where the profile comes
                // from and in the callback passed. The cast to a function type is unchecked.
                return OdooCaptureFields.selectRecord(kind, scope.gateway.session.profile, ActivityDraft(0, scope) as (String) -> Set<String>?)
            }
            16 -> {
                val kind = target as RecordKind; val searcher = argument as RecordSearcher
                return OdooCaptureFields.selectRecord(kind, searcher.session.session.profile, ActivityDraft(11, searcher) as (String) -> Set<String>?)
            }
            17 -> { val searcher = target as RecordSearcher; val logins = argument as List<Int>
                // Reads the users' names by id. An ApiException maps to RETRY_LATER when
                // retryable, to NEEDS_LOGIN when its code is "LOCKED", and otherwise to whatever
                // the classifier returns. Only a NEEDS_USER result is swallowed, giving a null
                // read. Every other error is rethrown.
                val found = try {
                    searcher.session.session.read("res.users", logins, listOf("name"))
                } catch (th: ApiException) {
                    val kind = when { th.retryable -> ErrorKind.RETRY_LATER; th.code == "LOCKED" -> ErrorKind.NEEDS_LOGIN; else -> ErrorClassifier.classifyCode(th.code) }
                    if (kind != ErrorKind.NEEDS_USER) throw th
                    null
                }
                // The Pair's second value is null when the read was swallowed.
                return Pair("users", found) }
            25 -> { val page = target as AssistSettingsPage; val preview = argument as PopupView; OverlayUtils.showPreview(page.context, preview); return Unit }
            27 -> { val page = target as AssistSettingsPage; val options = argument as BubbleOptions; val presets = BubbleOptions.OPACITY_LEVELS
                // Steps to the next opacity preset and wraps at the end. With four presets and the
                // current value at index 3, (3 + 1) mod 4 gives 0. A value not in the list gives
                // index -1, so the next preset is index 0.
                val next = presets[(presets.indexOf(options.opacityPct) + 1).mod(presets.size)].toInt()
                page.applyChange(RepositoryWrapper(next, 5)); return Unit }
            3 -> {
                val sheet = target as ChatItem; val anchor = argument as Long2Holder
                // Waits for each retry delay in turn. Each attempt stops as soon as the sheet's
                // token differs from the anchor's. A failed lookup yields null and moves on to the
                // next delay. If no attempt finds a number, nothing is posted.
                for (delay in sheet.retryDelays) {
                    sheet.sleeper.sleep(delay)
                    if (sheet.token != anchor.token) return Unit
                    val call = runCatching {
                        val matcher = sheet.matcher
                        // The known ids are copied under the sheet's lock, so changes from other
                        // threads do not affect the set being matched.
                        val linked = synchronized(sheet.lock) { sheet.knownIds.toSet() }
                        val listener = matcher.payload as LayoutListener
                        // The search window opens 3 seconds before the anchor. For example, an
                        // anchor at 100_000 ms gives from = 97_000, and up to 25 recent calls are
                        // considered.
                        val from = anchor.timestamp - 3_000
                        Carrier.pickClosestCall(listener.recentCalls(from, 25), anchor, from, Long.MAX_VALUE, linked)
                    }.getOrNull()
                    if (call != null && call.hasNumber()) {
                        // The first call found with a number wins: the trimmed number is posted
                        // and the loop ends.
                        sheet.result.post(call.number.trim()); return Unit
                    }
                }
                return Unit
            }
            1 -> {
                val ctx = argument as CtxRecord
                // When contactsSync is null, nothing is opened.
                CallOverlayManager.contactsSync?.openRecord(ctx.id, ctx.model); return Unit
            }
            2 -> {
                val call = argument as InCallModel
                val overlay = OverlayService.instance
                if (overlay != null) {
                    // A null number is formatted as an empty string. The capture task runs on its
                    // own thread, off the caller's thread.
                    val number = call.number ?: ""
                    val summary = "Phone: ${PhoneNumbers.formatNumber(number)}\nCall: ${call.direction.label()}\nSource: phone call"
                    val handle = TaskRunnable(overlay, overlay.applicationContext, summary, 14); Thread(handle).start()
                }
                return Unit
            }
            // Returns true when the SIM mode is not "selected", when no SIM accounts are selected,
            // or when at least one active SIM is among the selected ones. For example, mode
            // "selected" with only account a selected and only SIM b active returns false.
            4 -> { val index = target as Context; val settings = (argument as CallHost).settings.getSettings()
                val mode = settings.simMode
                val selected = settings.simAccounts.toSet()
                val sims = SimSupport.activeSims(index).filter { it.accountId in selected }
                return mode != "selected" || selected.isEmpty() || sims != null && sims.isNotEmpty() }
            5 -> {
                val sheet = target as RecordType; val fields = argument as CaptureController
                // first() needs a flag set for this record type and throws NoSuchElementException
                // if there is none.
                val strip = fields.flagSets.first { it.type == sheet }
                // When the available fields are unknown (null), or none of the wanted fields
                // exist, the result is an empty list for this type.
                val supported = fields.availableFields(sheet.model) ?: return Pair(sheet, emptyList<JSONObject>())
                val wanted = strip.fields.filter { supported.contains(it) }
                if (wanted.isEmpty()) return Pair(sheet, emptyList<JSONObject>())
                val domain = JSONArray()
                // For leads, the domain keeps only open records (probability below 100) and active
                // ones, but only where those fields exist on the model.
                if (sheet == RecordType.LEAD && supported.contains("probability")) domain.put(DraftUtils.jsonArray("probability", "<", 100))
                if (sheet == RecordType.LEAD && supported.contains("active")) domain.put(DraftUtils.jsonArray("active", "=", true))
                // Odoo domains use prefix notation, so n - 1 "|" operators OR together the n field
                // tests. That group is implicitly ANDed with the lead filters added above. For
                // wanted [a, b, c] this appends "|", "|", then three "!= false" terms.
                repeat(wanted.size - 1) { domain.put("|") }
                wanted.forEach { domain.put(DraftUtils.jsonArray(it, "!=", false)) }
                // Newest first by write date when that field exists; otherwise no order is passed.
                val order = if (supported.contains("write_date")) "write_date desc, id desc" else null
                // A null search result becomes an empty list. Each returned row is paired with the
                // wanted field names, so callers know which fields to show.
                val found = fields.guarded(SimSupport.modelLabel(sheet.model), DraftPlanner(fields, sheet, domain, strip, order, supported)) as JSONArray?
                val list = found?.let { array -> (0 until array.length()).map { array.getJSONObject(it) to wanted } } ?: emptyList()
                return Pair(sheet, list)
            }
            6 -> { val screen = target as CaptureController; val number = argument as String
                return (screen.lookup as PhoneLookup).find(number) }
            10 -> {
                val file = target as NoteComposer; val day = argument as LocalDate
                file.dateInput.setText(day.format(DraftUtils.DATE_FORMAT)); return Unit
            }
            11 -> {
                val file = target as NoteComposer; val open = argument as Listing
                // A non-empty message shows a warning banner. An empty message with no activities
                // shows a muted placeholder instead. Any activities are still listed after the
                // banner.
                val problem = open.message as String
                if (file.overlayView != null) {
                    val ctx = file.themedContext; val palette = file.palette; val box = file.activityBox
                    if (box != null) {
                        box.removeAllViews()
                        val activities = open.payload as List<ActivityItem>
                        if (problem.isNotEmpty()) box.addView(AlertBanner(ctx, Tone.Warning, problem))
                        else if (activities.isEmpty()) box.addView(TextStyles.label(ctx, "No open activity on this customer's records.", TextStyle.Subhead, palette.muted))
                        activities.forEach { found ->
                            val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                            val title = found.summary; val date = found.note
                            card.setPaddingRelative(0, UiHelpers.toPx(ctx, 1, 6f).toInt(), 0, UiHelpers.toPx(ctx, 1, 6f).toInt())
                            // An overdue activity's title line uses the danger colour. A blank
                            // note adds no second line.
                            card.addView(TextStyles.label(ctx, "$title - ${found.dueText}", TextStyle.Headline, if (found.overdue) palette.danger else palette.text))
                            if (!date.isBlank()) card.addView(TextStyles.label(ctx, date, TextStyle.Footnote, palette.muted))
                            val picks = FlowLayout(ctx, 8, 1)
                            picks.addView(ThemedViews.button(ctx, "Done + note", PopupActions(file, found, 0)))
                            picks.addView(ThemedViews.button(ctx, "Reschedule", PopupActions(file, found, 1)))
                            card.addView(picks, file.rowParams(4))
                            box.addView(card)
                        }
                        // The plan button is appended after the cards on every refresh, even when
                        // the box holds only the banner or the placeholder.
                        val add = ThemedViews.button(ctx, "Plan activity", SaveCallLambda(file, 6))
                        // -2 is LayoutParams.WRAP_CONTENT for both width and height.
                        val params = LinearLayout.LayoutParams(-2, -2)
                        params.topMargin = UiHelpers.toPx(ctx, 1, 6f).toInt()
                        box.addView(add, params)
                    }
                }
                return Unit
            }
            12 -> { val open = target as Navigator; val call = argument as CallRecord
                open.navigateTo(CallLookupScreen(call, true)); return Unit }
            13 -> { val entry = target as LookupMatch; val nav = argument as Navigator
                // Falls back to the entry's name when its title is empty.
                nav.navigateTo(ActivityForm(entry.kind.model, entry.recordId, entry.title.ifEmpty { entry.name }))
                return Unit }
            14 -> { val clicked = target as CallRecordPair; val fill = argument as Suggestion
                // Applies a suggestion only while a review is pending. For email, the chosen
                // address goes first and the previous one is dropped, ignoring case. Emails [a@x,
                // b@x] with previous B@X and choice c@x become [c@x, a@x]. Fields whose names
                // start with "phone" append the choice and deduplicate by their last 10 digits,
                // keeping the first. Unknown fields leave the contact unchanged.
                val status = (clicked.link.owner as ActionsState).review
                val current = status.contactState; val choice = fill.value; val field = fill.field
                status.pending?.let { captured ->
                    val extracted = current.current()
                    val next = when (field) {
                        "email" -> extracted.copy(emails = (listOf(choice) + extracted.emails.filterNot { it.equals(fill.previous, ignoreCase = true) }).distinct())
                        "name" -> extracted.copy(name = fill.value)
                        "company" -> extracted.copy(company = fill.value)
                        "job" -> extracted.copy(jobTitle = fill.value)
                        "website" -> extracted.copy(website = fill.value)
                        "street" -> extracted.copy(address = extracted.address.copy(street = fill.value))
                        "city" -> extracted.copy(address = extracted.address.copy(city = fill.value))
                        "zip" -> extracted.copy(address = extracted.address.copy(zip = fill.value))
                        "state" -> extracted.copy(address = extracted.address.copy(state = fill.value))
                        "country" -> extracted.copy(address = extracted.address.copy(country = fill.value))
                        else -> if (field.startsWith("phone")) extracted.copy(phones = (extracted.phones + choice).distinctBy { value -> TextNormalizer.digits(value).takeLast(10) }) else extracted
                    }
                    current.update(next)
                    // Rebuilds the review without this suggestion and without any other suggestion
                    // for the same field, so no conflicting choices remain.
                    status.pending = CaptureReview(captured.contact, captured.sources, captured.suggestions.filterNot { it === fill || it.field == field }, captured.origin)
                    status.refresh()
                }
                return Unit }
            18 -> { val state = target as Carrier; val action = argument as ActivityRow
                val pool = state.payload as ClientPool
                // The client is picked by the row's company, so the action runs against that
                // company's connection.
                val repository = ActivityRepository(pool.clientFor(action.companyId) as OdooClient)
                // Only mail.activity and project.task rows are acted on. Any other model returns a
                // failed result carrying a message and makes no server call.
                val outcome = when (action.model) { "mail.activity" -> { repository.actionFeedback(action.id); ActionResult(true, "Marked done") }; "project.task" -> { repository.markTaskDone(action.id); ActionResult(true, "Task done") }; else -> ActionResult(false, "This cannot be marked done here. Open it in Odoo.") }
                return outcome }
            19 -> { val builder = target as OdooSummaryBuilder; val id = argument as CardId
                val clock = builder.clock
                // Errors map the same way as in kind 17. NO_ACCESS gives the builder's no-access
                // card, and other API errors give an ERROR card with the server message or a
                // fallback. An IOException gives the fallback. Any other exception propagates.
                return try {
                    when (id) { CardId.LEADS -> builder.leads(); CardId.DEALS -> builder.deals(); CardId.CONTACTS -> builder.contacts(); CardId.ACTIVITIES -> builder.activities(); CardId.SALE_ORDERS -> builder.saleOrders(); CardId.INVOICES -> builder.invoices(); CardId.TICKETS -> builder.tickets(); CardId.PURCHASE_ORDERS -> builder.purchaseOrders(); CardId.VENDOR_BILLS -> builder.vendorBills() }
                } catch (th: ApiException) {
                    val kind = when { th.retryable -> ErrorKind.RETRY_LATER; th.code == "LOCKED" -> ErrorKind.NEEDS_LOGIN; else -> ErrorClassifier.classifyCode(th.code) }
                    when (kind) {
                        ErrorKind.NO_ACCESS -> builder.noAccess(id, "You do not have access to this in Odoo.")
                        else -> {
                            val message = th.message ?: ""
                            CardResult(id, CardStatus.ERROR, message = if (message.isBlank()) "Odoo could not be reached." else message, updatedAt = clock())
                        }
                    }
                } catch (e: IOException) {
                    CardResult(id, CardStatus.ERROR, message = "Odoo could not be reached.", updatedAt = clock())
                } }
            21 -> { val form = target as ActivityForm
                val field = argument as PlanLabel
                // The three save buttons map to form.select with NONE, DONE or NEXT. OPEN_CALENDAR
                // needs both an editor and a model and does nothing without them. UNKNOWN and a
                // null action do nothing.
                when (field.action) {
                    ButtonAction.SAVE -> form.select(ActivityAction.NONE)
                    ButtonAction.DONE -> form.select(ActivityAction.DONE)
                    ButtonAction.DONE_NEXT -> form.select(ActivityAction.NEXT)
                    ButtonAction.OPEN_CALENDAR -> form.editor?.let { controller ->
                        form.model?.let { activity ->
                            val host = form.host
                            val key = Triple(activity, form.recordId, form.recordName)
                            // The summary comes from the stored "summary" string and falls back to
                            // the record name when it is missing or empty. The note falls back to
                            // an empty string.
                            val summary = (controller.store()?.snapshot()?.values?.read("summary") as? String).orEmpty().ifEmpty { form.recordName }
                            val note = controller.store()?.snapshot()?.values?.read("note") as? String ?: ""
                            host.navigateTo(NewMeetingScreen(key, summary, note, form.planContext))
                        }
                    }
                    ButtonAction.DISCARD -> form.host.back()
                    ButtonAction.UNKNOWN, null -> {}
                }
                return Unit }
        }
        val field = target as ActivityFormHolder
        val who = argument as String
        val selector = field.controller
        val selected = selector.selectedEmails as LinkedHashSet<String>
        // Toggles the email: add returns false when it is already present, and it is then removed.
        // LinkedHashSet keeps the rest in the order they were selected.
        if (!selected.add(who)) selected.remove(who)
        field.refresh()
        return Unit
    }
}
