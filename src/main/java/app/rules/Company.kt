package app.rules

data class Company (
    val companyId: Int,
    val name: String,
    val code: String,
    val countryName: String,
    val currency: String,
    val at: Long
)
