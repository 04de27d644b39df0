package app.ui

import app.form.AppSettings
import app.form.SettingsData

/**
 * The "attachments" settings row's page (SettingsPageFactory kind 3): the largest file a record may
 * take, and the file types allowed.
 */
class AttachmentLimitsPage : DetailPage() {

    override fun getTitle(): String = "Attachment limits"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        val limits = AppSettings.settings.limits
        body.addView(kit.createStepper("Size limit", limits.maxMb, 1, 25, 1, " MB") { mb ->
            val (saved, problems) = AppSettings.updateSettings { s -> (s as SettingsData).copy(limits = s.limits.copy(maxMb = mb)) }
            if (!saved) host.setTitle(problems.first())
        })
        kit.addHeader(body, "Allowed file types")
        body.addView(kit.createFootnote(limits.allowedMime.joinToString(", "), kit.colors.mutedText))
    }
}
