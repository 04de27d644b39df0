package app.odoo

import app.capture.model.DupeMatch

/** Orders duplicate candidates best first: strong matches, then more reasons, then active records of the current company. */
class RecordRowComparator : Comparator<DupeMatch> {
    override fun compare(a: DupeMatch, b: DupeMatch): Int = compareValuesBy(a, b,
        { !it.strong }, { -it.reasons.size }, { it.archived }, { it.otherCompany })
}
