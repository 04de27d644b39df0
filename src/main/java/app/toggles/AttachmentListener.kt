package app.toggles

import app.media.AttachVault
import app.util.AiSettings

/**
 * The two file switches of the integrations page: kind 28 attaches the files shown in a WhatsApp
 * chat by themselves ("autoAttachChat" in the settings store), any other kind allows audio files
 * (AttachVault's allow_audio).
 */
class AttachmentListener(private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (kind == 28) AiSettings.sp.edit().putBoolean("autoAttachChat", on).apply()
        else AttachVault.prefs.putBoolean(AttachVault.KEY_ALLOW_AUDIO, on)
    }
}
