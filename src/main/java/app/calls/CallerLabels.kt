package app.calls

import app.company.CompanyContext
import java.time.LocalDate

/**
 * Builds the text lines shown for a call from its Odoo lookup state.
 */
object CallerLabels {
    /** The last raw number that could be parsed, and when it was remembered. */
    @Volatile
    var lastRawNumber: String? = null

    @Volatile
    var lastRawTimeMillis = 0L

    /** At most this many lines are returned; one more when there are extra matches or the answer is stale. */
    private val MAX_LABEL_LINES = 2

    fun labelsFor(info: InCallModel): List<String> {
        LocalDate.now()
        // With no lookup yet, a single placeholder line is shown instead of an empty list.
        val lookup = info.lookup ?: return listOf("Looking it up in Odoo...")
        return when (lookup.status) {
            LookupStatus.FOUND -> {
                // FOUND must carry at least one match or the !! throws. The remaining matches
                // feed the "+N more" line.
                val primary = lookup.firstMatch()!!
                labelLines(
                    primary,
                    lookup.matches.size - 1,
                    lookup.stale
                )
            }

            // The number line is dropped when the number is null or formats to empty, leaving one
            // line.
            LookupStatus.NOT_FOUND ->
                listOf("Not found in Odoo", info.number?.let(PhoneNumbers::formatNumber) ?: "")
                    .filterNot(String::isEmpty)

            LookupStatus.UNKNOWN_NUMBER -> listOf("Hidden or unknown number")
            LookupStatus.OFFLINE -> listOf("Odoo is not reachable - number not checked")
            LookupStatus.NOT_CONNECTED -> listOf("Log in to Odoo in the app to see who is calling")
            // ERROR, and the statuses a lookup does not give (NO_PERMISSION and the card's own).
            else -> listOf("Could not look the number up")
        }
    }

    fun labelLines(primary: LookupMatch, otherMatches: Int, stale: Boolean): List<String> {
        val lead = primary
        // A lead with a stage shows the stage instead of its kind.
        val tag = if (lead.kind == ResultKind.LEAD && lead.stage.isNotEmpty()) {
            null
        } else {
            lead.kind.label
        }
        val revenue = lead.revenue
        // Missing, zero or negative revenue shows no amount.
        val money = if (revenue != null && !(revenue <= 0.0)) {
            SimSupport.formatCurrency(revenue, lead.currency)
        } else {
            ""
        }
        val company = if (lead.companyName.isNotEmpty() && CompanyContext.isActive()) lead.companyName else null
        val context = listOf(tag, lead.stage.ifEmpty { null }, money.ifEmpty { null }, company)
            .filterNotNull()
            .joinToString(" - ")

        val nuance = when {
            lead.nextActivity.isNotEmpty() -> "Next: ${lead.nextActivity}"
            lead.lastNote.isNotEmpty() -> "Last note: ${lead.lastNote}"
            // A title equal to the record name adds nothing, so it is skipped.
            lead.title.isNotEmpty() && lead.title != lead.name -> lead.title
            else -> ""
        }

        val raw = listOf(
            context,
            nuance,
            if (otherMatches > 0) "+$otherMatches more in Odoo" else "",
            if (stale) "(older answer - Odoo was not reachable)" else ""
        ).filterNot(String::isEmpty)

        // Example: with context, nuance, one other match and a stale answer, raw has 4 lines and
        // max is 3, so the stale note is cut.
        val max = if (stale || otherMatches > 0) MAX_LABEL_LINES + 1 else MAX_LABEL_LINES
        return raw.take(max)
    }

    fun rememberRawNumber(raw: String) {
        val now = System.currentTimeMillis()
        // Only numbers that parse are remembered. Otherwise the previous number and time stay.
        if (PhoneNumbers.parseNumber(raw) != null) {
            lastRawNumber = raw
            lastRawTimeMillis = now
        }
    }
}
