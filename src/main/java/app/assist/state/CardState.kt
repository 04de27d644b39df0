package app.assist.state

import app.dispatch.AppServices
import app.odoo.sync.CtxRecord

/**
 * State of the capture card: lookup results, form feedback, the source link and the quick-action sub-cards.
 * The defaults are the closed state.
 */
data class CardState(
    // Search and matching.
    val candidates: List<CtxRecord> = emptyList(),  // lookup candidates
    val searching: Boolean = false,            // a lookup is in flight
    val noCandidates: Boolean = false,         // the query returned nothing
    val matched: RecordFlags? = null,         // null = no matched record
    // Records to choose between.
    val choose: List<CtxRecord> = emptyList(),
    // Capture form and its feedback.
    val fill: FillOutcome? = null,  // result of the last form fill
    val hint: AppServices? = null,             // hint shown on the card
    // Source link and the paste field's state.
    val sourceUrl: String = "",
    val sourceHandle: String = "",
    val pasteLink: String = "",
    val linkHint: String = "",
    // Files card state.
    val files: ValidationResult? = null,
    // Quick-action sub-cards.
    val notes: List<String> = emptyList(),
    val profileCard: Int = 0,      // open profile sub-card; 0 = closed
) {
    /**
     * The card under the names the match card's "None" action (SessionAction 8) builds it with:
     * [records] the candidates, [showing] the "no candidates" card, [source] the lookup running,
     * [statusLine] the confirmation step ([profileCard]).
     */
    constructor(
        records: List<CtxRecord>, matched: RecordFlags?, showing: Boolean, fill: FillOutcome?, choose: List<CtxRecord>,
        hint: AppServices?, source: Boolean, sourceUrl: String, sourceHandle: String, pasteLink: String, linkHint: String,
        files: ValidationResult?, notes: List<String>, statusLine: Int,
    ) : this(records, source, showing, matched, choose, fill, hint, sourceUrl, sourceHandle, pasteLink, linkHint, files, notes, statusLine)

    /** [searching], as SessionAction 8 reads it. */
    val source: Boolean get() = searching

    /** [profileCard], as SessionAction 8 reads it. */
    val statusLine: Int get() = profileCard
}
