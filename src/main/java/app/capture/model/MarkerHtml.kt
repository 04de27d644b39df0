package app.capture.model

import com.synoria.capture.assist.TextHelpers

object MarkerHtml {
    /**
     * The marker's HTML form: an HTML comment, with `--` inside the marker collapsed to `-`
     * so the comment stays well formed.
     */
    fun markerComment(marker: String): String {
        // E.g. "[OQC-OP:a--b]" becomes "<!-- [OQC-OP:a-b] -->".
        return TextHelpers.concatThreeBuilder("<!-- ", marker.replace("--", "-"), " -->")
    }

    /**
     * [base] with [marker]'s comment appended; a blank [base] is replaced by an empty paragraph.
     */
    fun insertMarker(base: String, marker: String): String {
        // The body is never just the comment.
        val prefix = (if ((base.isBlank())) { "<p><br></p>" } else { base })
        return TextHelpers.concatTwoPlain(prefix, markerComment(marker))
    }

    /**
     * Both shapes the marker can appear in: the comment form, optionally wrapped in a
     * paragraph, and a paragraph holding the bare bracketed marker.
     */
    val markerPattern: Regex = Regex(("(?:<p>\\s*)?<!--\\s*\\[OQC-OP:[A-Za-z0-9_.-]+]\\s*-->(?:\\s*</p>)?|<p>\\s*\\[OQC-OP:[A-Za-z0-9_.-]+]\\s*</p>"))

    /** markerPattern under the name ActivityService strips stored fields with. */
    val markerRegex: Regex get() = markerPattern

}
