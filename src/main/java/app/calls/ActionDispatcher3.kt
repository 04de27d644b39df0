package app.calls

import app.capture.CaptureReview
import app.assist.state.Suggestion
import app.assist.state.TextNormalizer
import app.review.ActionsState
import app.review.CallRecordPair

/**
 * Kind 14 of [ActionDispatcher] (MatchPanel's 'Use screen's': the capture review's suggestion put
 * into the form), moved here unchanged so ActionDispatcher (the call card's 'More…', the record
 * search) does not wait for the capture review's classes; kind 21 stands in ActivityFormAction.
 */
class ActionDispatcher3(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            14 -> { val clicked = target as CallRecordPair; val fill = argument as Suggestion
                val status = (clicked.link.owner as ActionsState).review
                val current = status.contactState; val choice = fill.value; val field = fill.field
                // Nothing happens when no capture review is pending.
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
                    // Drops the suggestion just applied (matched by identity) and every other
                    // suggestion for the same field, so none stay offered against the new value.
                    status.pending = CaptureReview(captured.contact, captured.sources, captured.suggestions.filterNot { it === fill || it.field == field }, captured.origin)
                    status.refresh()
                }
                return Unit }
        }
        return Unit
    }
}
