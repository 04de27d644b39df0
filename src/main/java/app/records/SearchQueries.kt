package app.records

import app.ai.SearchTerms
import app.odoo.sync.ContactResolver
import app.odoo.sync.ScreenKeys

/** Search keys for the record index. */
object SearchQueries {
    /** The keys of [terms]; numbers in [ownNumbers] are the user's own and are left out. */
    fun build(terms: SearchTerms, ownNumbers: List<String>): ScreenKeys =
        ContactResolver.resolve(terms.phones, terms.emails, terms.name, ownNumbers)
}
