package app.bubble

import app.form.SettingsData

/**
 * The controller's callbacks; [kind] 0 is the settings listener (the bubble follows the new
 * settings), 1 the options sheet's action (hide the rail for the chosen time).
 */
class BubbleCallback(private val controller: BubbleController, private val kind: Int) : ActionHandler, (SettingsData) -> Unit {
    override fun invoke(settings: SettingsData) {
        controller.mainHandler.post {
            controller.syncSettings()
            controller.refresh()
        }
    }

    override fun onAction(action: HideDuration) {
        controller.hide(action, true)
    }
}
