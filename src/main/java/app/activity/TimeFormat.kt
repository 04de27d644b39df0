package app.activity

private val TIME = Regex("^(-?)(\\d+):(\\d{1,2})$")

// Turns "h:mm" (optionally negative) into decimal hours; other input is returned trimmed.
internal fun timeToDecimalHours(value: String): String {
    val s = value.trim()
    if (s.isEmpty()) return ""
    val m = TIME.find(s) ?: return s
    // "1:30" gives 1.5; minutes over 59 are not rejected, so "1:75" gives 2.25.
    val h = m.groupValues[2].toInt().toDouble() + m.groupValues[3].toInt() / 60.0
    val n = if (m.groupValues[1] == "-") -h else h
    // Whole values print without decimals ("2:00" gives "2"); others round to 4 places ("0:20"
    // gives "0.3333").
    return if (n == kotlin.math.floor(n)) n.toLong().toString() else ((Math.round(n * 10000) / 10000.0).toString())
}

// Turns decimal hours (dot or comma) into "h:mm"; unparsable input is returned unchanged.
internal fun decimalToTime(value: String): String {
    val s = value.trim()
    val n = s.replace(",", ".").toDoubleOrNull() ?: return value
    val negative = n < 0
    // Rounded to whole minutes: "1.5" gives 90, so "1:30"; "-0,25" gives "-0:15".
    val total = Math.round(Math.abs(n) * 60).toInt()
    return (if (negative) "-" else "") + "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
