package app.ui

import android.text.InputType
import app.calls.ActionRunnable2
import app.util.AiSettings

/**
 * The "ai" settings row's page (SettingsPageFactory kind 8): the AI reading switch, and the key and
 * model it reads with, which Save stores (ActionRunnable2 kind 7: the key encrypted; "Saved" as the title).
 */
class AiSettingsPage : DetailPage() {

    override fun getTitle(): String = "AI help (optional)"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        body.addView(kit.createFootnote("Claude reads the picture with your own key; off by default.", kit.colors.mutedText))
        body.addView(kit.createSwitchPreference("AI reading", "Read captured pictures with AI", AiSettings.isAiEnabled) { on ->
            AiSettings.sp.edit().putBoolean("aiEnabled", on).apply()
        })
        val key = kit.createEditText("API key", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val model = kit.createEditText("Model").apply { setText(AiSettings.getPref("aiModel")) }
        body.addView(key, kit.createLayoutParams())
        body.addView(model, kit.createLayoutParams())
        body.addView(kit.createButton("Save", true, false) { ActionRunnable2(key, model, this, 7).invoke() }, kit.createLayoutParams())
    }
}
