/*
 * Maps one input to one output, chosen by the integer kind fixed at construction, so one function
 * type serves many field mappings. Each kind casts the input to the type it expects (an
 * Extraction, a field map, a Triple, a map entry, a String or an ApiException), and the call fails
 * if the input is of another type.
 */
package app.capture.model

import app.address.Extraction
import app.address.LeadExtractor
import outbox.DraftUtils
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

class ValueExtractor(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            // Kinds 0 and 2 only check the input's type and return Unit.
            0 -> {
                input as String
                Unit
            }
            // The Triple holds label, value and a link flag; when the flag is true, the escaped
            // value becomes both the href and the link text, opening in a new tab.
            1 -> {
                val row = input as Triple<*, *, *>
                val value = row.second as String
                DraftUtils.escapeHtml(row.first as String) +": " + (if (row.third as Boolean) "<a href=\"" + DraftUtils.escapeHtml(value) + "\" " +
                    "target=\"_blank\" rel=\"noopener noreferrer\">" + DraftUtils.escapeHtml(value) + "</a>" else DraftUtils.escapeHtml(value))
            }
            2 -> {
                input as ApiException
                Unit
            }
            // For example, an entry city to Paris gives "city=Paris".
            3 -> (input as Map.Entry<*, *>).let { "${it.key}=${it.value}" }
            4 -> (input as Extraction).name
            5 -> OdooModels.getStringValue("name", input as Map<String, Any?>)
            6 -> (input as Extraction).company
            7 -> (input as Extraction).name
            // A name "Ada" gives "Application - Ada"; an empty name falls back to
            // OdooModels.resolveTitle.
            8 -> (input as Extraction).let { if (it.name.isNotEmpty()) "Application - ${it.name}" else OdooModels.resolveTitle(it) }
            9 -> (input as Extraction).firstEmail()
            10 -> (input as Extraction).firstPhone()
            11 -> (input as Extraction).urls.firstOrNull { (it as String).contains("linkedin.com", ignoreCase = true) } ?: ""
            12 -> OdooModels.getStringValue("email_from", input as Map<String, Any?>)
            13 -> OdooModels.getStringValue("partner_name", input as Map<String, Any?>)
            14 -> (input as Extraction).name
            15 -> OdooModels.getStringValue("name", input as Map<String, Any?>)
            16 -> (input as Extraction).firstEmail()
            // Urgent gives "3", otherwise "1"; kinds 21 and 24 give "1" or "0" instead.
            17 -> if ((input as Extraction).urgent) "3" else "1"
            18 -> (input as Extraction).firstEmail()
            19 -> OdooModels.getStringValue("partner_email", input as Map<String, Any?>)
            // A date without a time gives that day at 18:00; with no date, the result is null.
            20 -> (input as Extraction).let { e -> e.date?.let { LocalDateTime.of(it, e.time ?: LocalTime.of(18, 0)) } }
            21 -> if ((input as Extraction).urgent) "1" else "0"
            22 -> OdooModels.getStringValue("name", input as Map<String, Any?>)
            23 -> (input as Extraction).let { e -> e.date?.let { LocalDateTime.of(it, e.time ?: LocalTime.of(18, 0)) } }
            24 -> if ((input as Extraction).urgent) "1" else "0"
            // With no date, tomorrow's date is formatted instead.
            25 -> ((input as Extraction).date ?: LocalDate.now().plusDays(1)).format(DraftUtils.DATE_FORMAT)
            // Takes the first non-empty of name, company and first phone.
            26 -> (input as Extraction).let { e -> e.name.ifEmpty { e.company }.ifEmpty { e.firstPhone() } }
            27 -> LeadExtractor.suggestedStart(input as Extraction)
            // Kind 28 checks for an Extraction and returns "60"; any other kind returns the
            // suggested start plus one hour.
            28 -> {
                input as Extraction
                "60"
            }
            else -> LeadExtractor.suggestedStart(input as Extraction).plusHours(1)
        }
    }
}
