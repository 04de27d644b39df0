/*
 * Forwards a value picked by the user to ShareReceiverActivity.handleShare along with the shared
 * content, with kind deciding whether the picked value fills the owner slot or the last argument.
 */
package app.ui

import app.attachment.SharedContent
import app.form.PrefStore
import com.synoria.capture.ui.ShareReceiverActivity
import outbox.AppContainer

/**
 * Callback that receives a typed value for a share.
 * kind 0 saves the value as the owner name and passes it to handleShare as the owner.
 * Any other kind passes it to handleShare as the last argument.
 */
class ShareTargetCallback(
    private val activity: ShareReceiverActivity,
    private val target: SharedContent,
    private val value: String,
    private val kind: Int
) : (String) -> Unit {

    override fun invoke(picked: String) {
        when (kind) {
            0 -> {
                val owner = picked
                // The owner name is trimmed only when it is saved; handleShare receives the picked
                // text unchanged.
                (AppContainer.settingsLazy.value as PrefStore).putString("owner_name", owner.trim())
                activity.handleShare(target, owner, value)
            }
            else -> {
                val calendarId = picked
                // Here the stored value fills the owner slot and the picked value goes last.
                activity.handleShare(target, value, calendarId)
            }
        }
    }
}
