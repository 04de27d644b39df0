/*
 * Provides one callback class that serves three unrelated jobs, chosen by mode. The slots first,
 * second and third, and also the invoke argument, hold different types in each mode and are cast
 * inside invoke. A mismatched type throws ClassCastException. The days value is also reused: it is
 * the done record's first value in mode 0, the quiet-hours start in mode 1, and the offset added
 * to the follow-up date in mode 2.
 */
package app.ui

import android.content.Context
import app.activity.DateTimes
import app.activity.RecordFilter.removeEntry
import app.activity2.DigestNotifier
import app.activity2.LeadRow
import app.activity2.NotifySettings
import app.activity3.ActivityService
import app.activity3.AgendaData
import app.activity3.DoneActivity
import app.activity3.Activity2
import app.activity3.PlanStatusEntry
import app.capture.model.FollowUp
import app.capture.model.OdooClient
import overlay.PanelScreen
import java.time.Instant
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/**
 * Shared one-argument callback. Mode 0 marks an activity done in the agenda,
 * mode 1 stores the quiet hours and reschedules the digest, any other mode
 * plans a follow-up for a stale lead.
 */
internal class MarkDoneAction(private val days: Int, private val mode: Int, private val first: Any?, private val second: Any?, private val third: Any?) : (Any?) -> Any? {
    /**
     * Fixes mode 2 and puts the result holder, the lead and the base date into the three slots in
     * that order.
     */
    constructor(ref: Ref.ObjectRef<PlanStatusEntry>, lead: LeadRow, date: LocalDate, days: Int) : this(days, 2, ref, lead, date)

    override fun invoke(p: Any?): Any? {
        when (mode) {
            0 -> {
                val activity = first as Activity2
                val note = second as String
                val card = third as ActivityListBuilder
                val agenda = p as AgendaData
                // Returns whatever removeEntry gives for the agenda and this activity's id. The
                // DoneActivity records the trimmed note, the current time as formatted by
                // DateTimes, and the session's user name, or an empty string when there is no
                // session.
                return removeEntry(agenda, activity.id, DoneActivity(days, activity.activityTypeId, activity.activityTypeName, activity.activityCategory, activity.summary, note.trim(), activity.resModel, activity.resId, activity.resName, DateTimes.formatInstant(Instant.now()), card.environment.session?.userName ?: ""))
            }
            1 -> {
                val settings = first as NotifySettings
                val context = second as Context
                val panel = third as PanelScreen
                val intValue = p as Int
                // The argument p is the quiet end and days is the quiet start. Both are stored
                // before the digest is rescheduled and the panel is rebuilt.
                settings.setQuietStart(days)
                settings.setQuietEnd(intValue)
                DigestNotifier.scheduleFromNow(context)
                panel.buildHelpersPanel()
                return Unit
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val ref = first as Ref.ObjectRef<PlanStatusEntry>
                val lead = second as LeadRow
                val date = third as LocalDate
                val client = p as OdooClient
                val id = lead.id
                // Stable key per lead and date, so the same follow-up is not created twice
                val key = "lz" + Integer.toHexString(("stale|" + id + "|" + date).hashCode()) + id
                // The due date is date plus days in ISO form (yyyy-MM-dd). The result goes into
                // ref.element so the caller can read it after this callback returns.
                ref.element = ActivityService.createOrUpdateFollowUp(client, key, lead.model, id, FollowUp("Follow up", date.plusDays(days.toLong()).toString(), null, null, ""))
                return Unit
            }
        }
    }
}
