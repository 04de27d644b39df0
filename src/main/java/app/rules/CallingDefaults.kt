package app.rules

/** Calling defaults: the calling code, where it came from, the country name and the currency. */
data class CallingDefaults(
    val code: String,
    val source: RegionSource,
    val countryName: String,
    val currency: String,
)
