package com.synoria.capture.assist

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.ui.AssistantProvider

/** Where the digital-assistant setup stands, and the way to Android's setting for it. */
object AssistSetup : AssistantProvider {

    class Status(
        val state: AssistSetupState,
        val headline: String,
        val detail: String,
        val isDefaultAssistant: Boolean,
        val structureOn: Boolean,
        val screenshotOn: Boolean,
    ) {
        /** A capture can start: the assistant is ours, runs, and may read text or pictures. */
        val canCapture: Boolean get() = state == AssistSetupState.READY || state == AssistSetupState.TEXT_OFF
    }

    fun status(ctx: Context): Status {
        val cr = ctx.contentResolver
        // Settings.Secure "assistant" holds the chosen assistant's component.
        val assistant = Settings.Secure.getString(cr, "assistant").orEmpty()
        val isDefault = ComponentName.unflattenFromString(assistant)?.packageName == ctx.packageName
        val structureOn = Settings.Secure.getInt(cr, "assist_structure_enabled", 1) != 0
        val screenshotOn = Settings.Secure.getInt(cr, "assist_screenshot_enabled", 1) != 0
        return when {
            !isDefault -> Status(
                AssistSetupState.NOT_DEFAULT, "Not set as your digital assistant",
                "Choose Odoo Quick Capture as the digital assistant app once.", false, structureOn, screenshotOn,
            )
            !structureOn && !screenshotOn -> Status(
                AssistSetupState.ALL_OFF, "Screen text and screenshot are off",
                "Turn on \"Use text from screen\" in Android's assistant settings.", true, false, false,
            )
            !QcInteractionService.isReady -> Status(
                AssistSetupState.NOT_RUNNING, "Starting",
                "Android has not started the assistant yet.", true, structureOn, screenshotOn,
            )
            !structureOn -> Status(
                AssistSetupState.TEXT_OFF, "Screen text is off",
                "Only the screenshot is read, with OCR. Turn on \"Use text from screen\" for exact text.", true, false, screenshotOn,
            )
            else -> Status(
                AssistSetupState.READY, "Ready", "+ reads the screen through the digital assistant.", true, true, screenshotOn,
            )
        }
    }

    /**
     * Opens Android's screen for choosing the assistant: the voice-input screen ("voice input"),
     * else the default-apps screen ("default apps"); null when neither opens.
     */
    fun openSettings(ctx: Context): String? {
        val tries = listOf(
            Settings.ACTION_VOICE_INPUT_SETTINGS to "voice input",
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS to "default apps",
        )
        for ((action, name) in tries) {
            val ok = runCatching {
                ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            if (ok) return name
        }
        return null
    }

    override fun isDefaultAssistant(context: Context): Boolean = status(context).isDefaultAssistant

    override fun openSetup(context: Context) {
        openSettings(context)
    }

    /** The phone has an assistant role to give (Android 10 and later). */
    override fun isAvailable(context: Context): Boolean =
        context.getSystemService(RoleManager::class.java)?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) == true
}
