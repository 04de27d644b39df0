package share

import android.content.Context
import android.content.Intent
import app.attachment.SharedContent
import app.attachment.parseShareIntent

/** Reads an incoming share (SEND, SEND_MULTIPLE, VIEW, PROCESS_TEXT) into a [SharedContent]. */
object ShareParser {
    @JvmStatic
    fun parse(context: Context, intent: Intent): SharedContent = parseShareIntent(context, intent)
}
