package app.address

/** Text that AddressParser blanks out before it looks for places, so no city is read inside it. */
object MaskPatterns {
    /** E-mail addresses: their local part or domain often carries a place name. */
    val NOISE = Regex("""[\p{L}\p{N}._%+-]+@[\p{L}\p{N}-]+(?:\.[\p{L}\p{N}-]+)+""")
}
