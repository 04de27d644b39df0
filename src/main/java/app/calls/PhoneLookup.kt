package app.calls

/** Finds the Odoo records of a phone number through [source]. */
class PhoneLookup(val source: CallLookup) {
    fun find(number: String): LookupResult = source.lookup(number)
}
