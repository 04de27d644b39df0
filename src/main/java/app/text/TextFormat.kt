package app.text

/** Numbers spelled for the user. */
object TextFormat {
    /** "[label]: [value]", a whole value without its decimals ("Leads: 3", "Hours: 1.5"). */
    fun labeled(value: Double, label: String): String {
        val number = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        return "$label: $number"
    }
}
