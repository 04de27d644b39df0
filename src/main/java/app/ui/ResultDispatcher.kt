package app.ui

import app.media.Notice

/**
 * The attach controller's answer to each screen its scanner offers the capture session: the
 * notice's message goes to the user on the main thread (kind 1, the only one built).
 */
internal class ResultDispatcher(val controller: AttachController, val kind: Int) : (Notice) -> Unit {
    override fun invoke(notice: Notice) {
        controller.context.mainExecutor.execute { controller.host.showToast(notice.message) }
    }
}
