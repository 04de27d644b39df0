package attach

import app.media.SessionStore
import java.io.File

/** The attachment stores on disk. */
object Attachments {
    /** The session store in the folder at [path]. */
    @JvmStatic
    fun open(path: String): SessionStore = SessionStore(File(path))
}
