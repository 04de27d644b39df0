/*
 * Implements many small one-argument functions in one class, choosing the body by kind. Each
 * branch casts its argument to the type it expects, so a mismatched kind and argument fails with
 * ClassCastException.
 */
package app.ui3

import app.attachment.SharedMessage
import app.capture.model.CapabilityRequest
import app.capture.model.IdNameRecord
import app.capture.model.ContactMatch.stringFromMap
import app.menu.AppEntry
import app.menu.PaletteItem
import app.menu.PaletteKind
import app.rules.Language
import app.rules.formatRelativeDate
import java.time.LocalDate

// Shared holder for many small one-argument lambdas; kind selects which body runs.
class ValueMapper(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
        0, 1, 2, 3, 14 -> Unit
        4 -> {
            val value = (p1 as MatchResult).value
            val lower = value.lowercase()
            // Matches with a tel:, mailto:, callto: or sms scheme become an empty string, checked
            // case-insensitively, so "MailTo:x" maps to ""; all other matches are returned
            // unchanged.
            if (!lower.startsWith("tel:") && !lower.startsWith("mailto:") &&
                !lower.startsWith("callto:") && !lower.startsWith("sms")) value else ""
        }
        // "HELLO" becomes "Hello": the whole string is lowercased, then only the first character
        // is uppercased.
        5 -> (p1 as String).lowercase().replaceFirstChar { it.uppercase() }
        6 -> (p1 as SharedMessage).text
        7 -> (if ((p1 as AppEntry).isAutomatic) 0 else 1)
        // Gives -1 for a kind whose name is not in PaletteKind.order.
        8 -> PaletteKind.order.indexOf(((p1 as IndexedValue<*>).value as PaletteItem).kind.name)
        9 -> (p1 as IndexedValue<*>).index
        10 -> "\\" + (p1 as MatchResult).value
        // LocalDate.parse expects ISO text and throws DateTimeParseException otherwise; the date
        // is then formatted relative to today.
        11 -> formatRelativeDate(LocalDate.parse(p1 as String), LocalDate.now())
        12 -> (p1 as Language).code
        13 -> (p1 as CapabilityRequest).requestId
        15, 26 -> stringFromMap("email_from", p1 as Map<*, *>)
        16 -> stringFromMap("partner_phone", p1 as Map<*, *>)
        17, 21 -> stringFromMap("partner_name", p1 as Map<*, *>)
        18, 22, 25 -> stringFromMap("name", p1 as Map<*, *>)
        19 -> stringFromMap("partner_email", p1 as Map<*, *>)
        20, 24 -> stringFromMap("phone", p1 as Map<*, *>)
        23 -> stringFromMap("email", p1 as Map<*, *>)
        // Keeps group 1 and masks the rest, so a match whose group 1 is "token" becomes
        // "token=***".
        27 -> (p1 as MatchResult).groupValues[1] + "=***"
        28 -> (p1 as String) != "_identity"
        else -> (p1 as? IdNameRecord)?.recordName ?: p1.toString()
        }
    }
}

/** [Iterable.joinToString] with a [ValueMapper] as the transform: each element as its mapped value's text (SaveReviewCoroutine). */
fun Iterable<*>.joinToString(separator: CharSequence, transform: ValueMapper): String =
    joinToString(separator) { transform(it).toString() }
