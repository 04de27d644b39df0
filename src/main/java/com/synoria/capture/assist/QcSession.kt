package com.synoria.capture.assist

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

/**
 * Assist session with its UI disabled. It hands the assist structure, content and screenshot it
 * receives to [AssistCapture].
 */
class QcSession(ctx: Context) : VoiceInteractionSession(ctx) {

    @Volatile var requestedByApp = false

    override fun onCreate() {
        super.onCreate()
        setUiEnabled(false)
    }

    override fun onHandleAssist(args: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        // Before Android 10 only; newer versions deliver through the AssistState overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        // Older versions give one structure with no count, so it is passed as the focused one with
        // a count of 1.
        AssistCapture.sessionAssist(this, AssistCapture.AssistDelivery(structure, content, true, 1))
    }

    override fun onHandleAssist(data: AssistState) {
        // Newer versions pass focus and count from AssistState.
        AssistCapture.sessionAssist(
            this,
            AssistCapture.AssistDelivery(data.assistStructure, data.assistContent, data.isFocused, data.count),
        )
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        AssistCapture.sessionScreenshot(this, screenshot)
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Applied again on every show, not only in onCreate.
        setUiEnabled(false)
        // True only when the show args carry an "oqc" string. Set before sessionShown so
        // AssistCapture sees the value for this show.
        requestedByApp = args?.getString("oqc") != null
        AssistCapture.sessionShown(this, showFlags)
    }
}
