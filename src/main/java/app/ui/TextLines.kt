package app.ui

/**
 * The status lines of CaptureActions' Google steps (calendar, tasks): [rows] one per step run,
 * [ok] when every step went through, [touched] when any step was on.
 */
class TextLines(val rows: List<StatusMessage>, val ok: Boolean, val touched: Boolean)
