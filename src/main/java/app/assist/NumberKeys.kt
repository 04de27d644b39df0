package app.assist

import app.calls.PhoneNumbers

/**
 * The key two spellings of one phone number share: the national number for Indian numbers, else
 * the E.164 digits, else the bare digits.
 */
object NumberKeys {
    fun key(number: String): String = PhoneNumbers.normalizeNumber(number)
}
