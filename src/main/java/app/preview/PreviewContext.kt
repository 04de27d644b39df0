package app.preview

import android.content.Context

/** What a preview shows: the lines of [text] that would be sent, and the record they go to, if any. */
class PreviewContext(val lines: List<String>, val record: Any?) {
    companion object {
        @JvmStatic fun collect(context: Context, text: String, record: Any?): PreviewContext =
            PreviewContext(text.lines().map { it.trim() }.filter { it.isNotEmpty() }, record)
    }
}
