package app.calls

/**
 * What a phone-number lookup ([ItemCollector]) runs as: [invoke] gives the Odoo user id the
 * record search is made for (RecordSearcher.loadRecords' uid).
 */
fun interface LookupOptions {
    operator fun invoke(): Int
}
