package app.attachment

/**
 * The date and time at the start of an exported chat line, as written: [y], [m] and [d] in the
 * line's order ([isIso] when the year comes first), the time, the am/pm marker (empty without
 * one), and where the message body starts in the line.
 */
class ParsedLine(
    val y: Int,
    val m: Int,
    val d: Int,
    val isIso: Boolean,
    val h: Int,
    val min: Int,
    val sec: Int,
    val amMarker: String,
    val bodyStart: Int,
)
