package app.capture.model

/**
 * What the check after a save found about record [id]: notes on problems, how many records carry
 * its operation key, whether it landed in another company, and whether it was verified (null when
 * there was no key to check).
 */
class SaveReport(val id: Int) {
    val notes = ArrayList<String>()
    var duplicates = 0
    var wrongCompany = false
    var verified: Boolean? = null
}
