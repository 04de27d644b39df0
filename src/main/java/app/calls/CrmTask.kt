package app.calls

import android.content.Context
import app.ui.Navigator
import app.util.UrlHandler

/**
 * The call history's "Create <model>" item: starts a capture of [model] holding the call's
 * description (CallOverlayManager.describeCall); without a capture launcher the description is
 * shown as a message titled "Phone call", as CallLookupScreen.saveCallNote does.
 */
class CrmTask(
    val number: String?,
    val context: Context,
    val model: String,
    val call: CallRecord,
    val host: Navigator,
) : () -> Any? {
    override fun invoke(): Any? {
        val text = CallOverlayManager.describeCall(number ?: "", call)
        val launcher = UrlHandler.launcher
        if (launcher != null) launcher(context, model, text) else host.showMessage(text, "Phone call")
        return Unit
    }
}
