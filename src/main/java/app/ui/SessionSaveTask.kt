package app.ui

import app.media.CaptureSession
import app.media.SessionStore
import java.io.File

/** Writes [session] to the session store under [dir] (run on the controller's upload executor). */
internal class SessionSaveTask(
    controller: AttachController,
    private val dir: String,
    private val session: CaptureSession,
) : Runnable {
    override fun run() {
        SessionStore(File(dir)).save(session)
    }
}
