package app.calls

import android.os.Handler
import app.dispatch.RecordPage
import kotlin.jvm.internal.Ref

/**
 * Reads the signed-in user's own record (ViewFactory2 19, off the main thread) and hands the
 * page, with why it failed when it did, to [onLoaded] on [mainHandler].
 */
class UserInfoLoader(val mainHandler: Handler, val onLoaded: (RecordPage, String?) -> Unit)

/** Hands one read of a [UserInfoLoader] back to it, on its handler's thread. */
class ReloadResultTask(
    private val loader: UserInfoLoader,
    private val page: RecordPage,
    private val error: Ref.ObjectRef<String>,
) : Runnable {
    override fun run() = loader.onLoaded(page, error.element)
}
