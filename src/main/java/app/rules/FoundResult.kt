package app.rules

/** The GSTINs, PANs and PIN codes found in a text, in the order found. */
data class FoundResult(val gstins: List<String>, val pans: List<String>, val pins: List<String>)
