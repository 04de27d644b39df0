package app.calls

import android.content.Context
import app.capture.model.IdNameRecord
import app.odoo.sync.CtxRecord
import app.ui.ActivityForm
import app.ui.ChatterPanel
import app.ui.Navigator
import app.util.RecordNameLoader
import outbox.DraftUtils
import java.time.LocalDate

/**
 * The phone-call kinds of [ActionDispatcher], moved here unchanged so the call screens do not
 * wait for the rest of it: 1 opens a record of the call card, 4 says whether the calling SIM is
 * one to follow, 7 opens a record row of the call's Odoo records (a note draft on it while
 * picking a note target), 10 puts a quick date into the note sheet, 12 opens the call's records
 * to add a note, 13 plans an activity on the call's best match, 8 puts the activity types, users
 * and stages read for the note sheet into it.
 */
class CallActions(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            8 -> {
                val mic = target as SheetData?; val file = argument as NoteComposer
                // Nothing is applied without options or while no form is open.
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
            7 -> {
                val chip = target as CallLookupScreen; val ctx = argument as CtxRecord
                val intent = ctx.model
                if (chip.arg) {
                    val call = chip.host2 as CallRecord
                    // The direction label gets its first letter capitalised, so the text reads
                    // "<Label> call".
                    val kind = if (call.missed) "Missed call" else call.direction.label().replaceFirstChar { ch -> ch.uppercase() } + " call"
                    val length = call.durationSec
                    // The duration part is left out for zero-length calls, which gives "<kind>,
                    // <who>." only.
                    val duration = if (length > 0) ", " + SimSupport.formatDuration(length) else ""
                    val who = call.number?.let { PhoneNumbers.formatNumber(it) } ?: "private number"
                    val body = "$kind${duration}, $who."
                    chip.host.navigateTo(ChatterPanel(intent, ctx.id, ctx.title, ctx.companyId, draft = body))
                } else {
                    RecordNameLoader.loadName(intent, ctx.id, ctx.companyId, ActivityDraft(3, chip))
                }
                return Unit
            }
            1 -> {
                val ctx = argument as CtxRecord
                CallOverlayManager.contactsSync?.openRecord(ctx.id, ctx.model); return Unit
            }
            4 -> { val index = target as Context; val settings = (argument as CallHost).settings.getSettings()
                val mode = settings.simMode
                val selected = settings.simAccounts.toSet()
                val sims = SimSupport.activeSims(index).filter { it.accountId in selected }
                // This is true unless the mode is "selected", at least one SIM is selected and no
                // matching SIM is found.
                return mode != "selected" || selected.isEmpty() || sims != null && sims.isNotEmpty() }
            10 -> {
                val file = target as NoteComposer; val day = argument as LocalDate
                file.dateInput.setText(day.format(DraftUtils.DATE_FORMAT)); return Unit
            }
            12 -> { val open = target as Navigator; val call = argument as CallRecord
                open.navigateTo(CallLookupScreen(call, true)); return Unit }
            13 -> { val entry = target as LookupMatch; val nav = argument as Navigator
                nav.navigateTo(ActivityForm(entry.kind.model, entry.recordId, entry.title.ifEmpty { entry.name }))
                return Unit }
        }
        return Unit
    }
}
