package app.assist

import app.calls.PhoneNumbers

/**
 * The user's own numbers: matches tells whether [number] is one of [own], compared as phone
 * numbers (a number that does not parse matches none).
 */
object OwnNumbers {
    fun matches(number: String, own: List<String>): Boolean {
        val key = PhoneNumbers.parseNumber(number) ?: return false
        return own.mapNotNull(PhoneNumbers::parseNumber).any { PhoneNumbers.isSameNumber(it, key) }
    }
}
