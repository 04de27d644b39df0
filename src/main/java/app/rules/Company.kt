package app.rules

data class Company (
    val companyId: Int,
    val name: String,
    val code: String,
    val countryName: String,
    val currency: String,
    val at: Long
) {
    /** The order the saved-country store and the company read build it in (id, read time, then the texts). */
    constructor(companyId: Int, at: Long, name: String, code: String, countryName: String, currency: String) :
        this(companyId, name, code, countryName, currency, at)
}
