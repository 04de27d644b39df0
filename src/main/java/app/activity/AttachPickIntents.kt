package app.activity

import android.content.Context
import android.content.Intent
import com.synoria.capture.attach.ui.AttachPickActivity

/** Intents that open the attach picker. */
object AttachPickIntents {
    /**
     * The picker in [mode] ("files", "folder", "whatsapp", "whatsapp_business" or
     * "call_recording", as AttachPickActivity reads it), in a new task since the overlay starts
     * it from a service.
     */
    @JvmStatic
    fun createPickIntent(ctx: Context, mode: String): Intent =
        Intent(ctx, AttachPickActivity::class.java).putExtra("mode", mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
