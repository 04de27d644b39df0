package app.calls

import app.odoo.sync.CtxActivity
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind

/**
 * Caller context collected for the call card.
 *
 * @property number Phone number of the call.
 * @property contactName Contact name; blank when unknown.
 * @property contactCompany Contact company.
 * @property partnerId Odoo partner id of the caller, 0 when not known.
 * @property current Current records.
 * @property past Past records.
 * @property activities Activities of the caller.
 * @property pastLoading True while past records are still loading.
 * @property companiesSeen Companies seen, id → name.
 * @property otherCompany Whether other companies have records for this caller.
 * @property offline Whether the data is offline.
 * @property asOf Time stamp of the data.
 * @property ambiguous Whether the match is ambiguous.
 * @property unavailable Data sections that could not be fetched.
 * @property uid Odoo user id; 0 when unknown.
 * @property problems Short notes about problems; empty when there were none.
 * @property savedFields Fields already saved for this caller; empty when none.
 */
data class CallCardData(
    val number: String,
    val contactName: String = "",
    val contactCompany: String = "",
    val partnerId: Int = 0,
    val current: List<CtxRecord> = emptyList(),
    val past: List<CtxRecord> = emptyList(),
    val activities: List<CtxActivity> = emptyList(),
    val pastLoading: Boolean = false,
    val companiesSeen: Map<Int, String> = emptyMap(),
    val otherCompany: Boolean = false,
    val offline: Boolean = false,
    val asOf: Long = 0L,
    val ambiguous: Boolean = false,
    val unavailable: Set<RecordKind> = emptySet(),
    val uid: Int = 0,
    val problems: List<String> = emptyList(),
    val savedFields: List<String> = emptyList()
) {
    /** The compiled defaults form: [number], and [marker] as the problems unless [mask] defaults them (bit 15); everything else default. */
    constructor(mask: Int, number: String, marker: Any?) : this(number, problems = if (mask and 32768 == 0) (marker as List<*>).map { it as String } else emptyList())

    /** True when any context was found for this caller. */
    fun hasAnyData(): Boolean =
        partnerId > 0 || current.isNotEmpty() || past.isNotEmpty() || contactName.isNotBlank()

    /** Primary record: prefers a lead, else the first current record that is not a partner. */
    fun primaryEntry(): CtxRecord? =
        current.firstOrNull { it.kind == RecordKind.LEAD } ?: current.firstOrNull { it.kind != RecordKind.PARTNER }

    /**
     * Called as CallCardData.copy(d), not as the member copy(). Only pastLoading changes, so the
     * lists and maps are the same instances as in d. For example, a snapshot with pastLoading true
     * and two past records becomes one with pastLoading false and those same two records.
     */
    companion object {
        /**
         * Returns a copy of [d] with [pastLoading] cleared.
         *
         * @param d Source snapshot.
         * @return New [CallCardData] equal to [d] with [pastLoading] false.
         */
        fun copy(d: CallCardData): CallCardData = d.copy(pastLoading = false)
    }
}
