package app.ui

import android.view.View
import app.form.AppSettings
import app.menu.AppEntry

/**
 * [HelpScreen]'s star: pins [app] or unpins it (kind 4 of the decompiled click listener, the only
 * kind built here); at the pin limit the reason shows as the title and nothing changes.
 */
class PinToggle(private val app: AppEntry, private val kind: Int, private val screen: HelpScreen) : View.OnClickListener {
    override fun onClick(view: View?) {
        val error = AppSettings.settings.launcher.pin(app.id).second
        if (error != null) screen.host.setTitle(error)
        else screen.updateLauncher { it.pin(app.id).first }
    }
}
