package app.rules

// A money amount found in text, with the text it was read from.
data class Amount(val value: Double, val currency: String?, val raw: String)
