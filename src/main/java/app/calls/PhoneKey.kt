package app.calls

/**
 * A phone number as [PhoneNumbers.parseNumber] reads it: the [national] digits, the full
 * international digits without '+' when known ([e164]), and whether it is an Indian number.
 */
data class PhoneKey(val national: String, val e164: String?, val indian: Boolean)

typealias ParsedPhone = PhoneKey
