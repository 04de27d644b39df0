/*
 * Holds the editable state of the after-call panel and turns it into text and a follow-up
 * activity. It is built from a call record and a lookup result; the first lookup match seeds the
 * selected keys, the call-line toggle and the display name. keyOf gives the shared "kind:id" form
 * that selectedKey, keys and concreteMatch compare against. describe feeds both summaryText and
 * the note of every activity that buildSchedule returns, and buildSchedule reads scheduleType,
 * followUp and types, so types must be filled before a preset's category can resolve.
 */
package app.calls

import outbox.DraftUtils
import app.capture.model.IdNameRecord
import java.time.LocalDate

/** Editable state of the panel shown after a call. */
class CallDetails(
    val call: CallRecord,
    val lookup: LookupResult,
    val date: LocalDate = LocalDate.now(),
) {
    /** The compiled default-argument call form; [mask] leaves [date] at today. */
    constructor(call: CallRecord, lookup: LookupResult, @Suppress("UNUSED_PARAMETER") mask: Int) : this(call, lookup)

    val memo: String = ""
    var notes: String = ""
    /**
     * True only when the lookup found a match; it decides whether describe() opens summaryText.
     */
    var showCallLine: Boolean = lookup.firstMatch() != null

    /** Id of the chosen preset from [CallLabels.activities], or the special value "custom" for a free-form entry. */
    var scheduleType: String? = null
    @JvmField
    var contact: IdNameRecord? = null

    /** "kind:id" key of the chosen lookup match; starts at the first non-contact match, else the first match. */
    var selectedKey: String? =
        (lookup.matches.firstOrNull { it.kind != ResultKind.CONTACT } ?: lookup.matches.firstOrNull())
            ?.let { keyOf(it) }

    /** The custom activity entry: type, date (starting at tomorrow), optional time, summary, assignee. */
    @JvmField
    var followUp = CustomActivity(null, date.plusDays(1L).format(DraftUtils.DATE_FORMAT), "", "", null)

    /** The host picked by hand for the note (ActionDispatcher kind 9); none at first. */
    var filters = CallFilters()

    /** Activity types the presets are matched against. */
    var types: List<ActivityTypeOpt> = emptyList()
    var stages: List<IdNameRecord> = emptyList()
    var users: List<IdNameRecord> = emptyList()

    /** Selected "kind:id" keys; starts with the first lookup match. */
    val keys: LinkedHashSet<String> = LinkedHashSet<String>().apply {
        // The LinkedHashSet keeps selection order and ignores a key added twice; it starts empty
        // when the lookup has no match.
        lookup.firstMatch()?.let { add(keyOf(it)) }
    }

    /** The lookup match whose key is [selectedKey], if any. */
    val concreteMatch: LookupMatch?
        get() = lookup.matches.firstOrNull { keyOf(it) == selectedKey }

    /**
     * Missed calls leave out direction and duration; answered ones read "Call - direction -
     * duration - number".
     */
    fun describe(): String = if (call.missed) {
        "Call - missed - ${PhoneNumbers.formatNumber(call.number)}"
    } else {
        "Call - " +
            "${call.direction.label()} - " +
            "${SimSupport.formatDuration(call.durationSec)} - " +
            PhoneNumbers.formatNumber(call.number)
    }

    /**
     * Falls back to the formatted number, then to "Unknown number" when that formatting is empty.
     */
    fun displayName(): String =
        lookup.firstMatch()?.name?.takeIf { it.isNotBlank() } ?: PhoneNumbers.formatNumber(call.number).ifEmpty { "Unknown number" }

    /**
     * Empty parts are dropped: with showCallLine false and notes "  ok ", the result is "ok"; with
     * both parts empty it is an empty string.
     */
    fun summaryText(): String = listOf(
        describe().takeIf { showCallLine }.orEmpty(),
        notes.trim()
    ).filter { it.isNotEmpty() }.joinToString("\n")

    /**
     * The follow-up activity this panel will schedule, translated from the chosen [CallLabels]
     * preset or the custom activity entry.
     */
    fun buildSchedule(): ResolvedActivity? {
        // Presets are checked first, so a matching preset id wins over the custom branch; an id
        // that matches no preset and is not "custom" yields null.
        val activity = FollowUpPresets.templates.firstOrNull { it.id == scheduleType }
        if (activity != null) {
            // The date is the panel date plus the preset's days. The category comes from the
            // preset's key found in types; otherwise from the first name hint that equals,
            // ignoring case, a type's category label; otherwise it is null.
            val time = activity.time
            return ResolvedActivity(
                summary = activity.label + (time?.let { " at ${it.format(DraftUtils.TIME_FORMAT)}" } ?: ""),
                date = date.plusDays(activity.days.toLong()),
                time = time,
                type = (activity.category?.let { key -> types.firstOrNull { it.category == key } }
                    ?: activity.nameHints.firstNotNullOfOrNull { hint ->
                        types.firstOrNull { it.rec.recordName.equals(hint, true) }
                    })?.rec,
                assignee = null,
                note = "Scheduled after a call: ${describe()}"
            )
        }
        if (scheduleType == "custom") {
            val cf = followUp
            // An unparseable date returns null, as does a non-blank time that fails to parse; a
            // blank time gives an activity with no time.
            val dateSnapshot = cf.dateText
            val type = cf.type
            val date = DraftUtils.parseDate(dateSnapshot) ?: return null
            val timeText = cf.timeText.trim().takeIf { it.isNotEmpty() }
            val time = timeText?.let { DraftUtils.parseTime(it) ?: return null }
            // An empty summary falls back to the type's category label, then to "Follow up", with
            // the time appended when one is set.
            return ResolvedActivity(
                summary = cf.summary.trim().ifEmpty { type?.rec?.recordName ?: "Follow up" } +
                    (time?.let { " at ${it.format(DraftUtils.TIME_FORMAT)}" } ?: ""),
                date = date,
                time = time,
                type = type?.rec,
                assignee = cf.assignee,
                note = "Scheduled after a call: ${describe()}"
            )
        }
        return null
    }

    companion object {
        /**
         * Joins the kind value and the record id with a colon; selectedKey, keys and concreteMatch
         * all compare keys in this form.
         */
        @JvmStatic
        fun keyOf(m: LookupMatch): String = "${m.kind.model}:${m.recordId}"
    }
}
