package app.activity

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import app.util.DesignSettings

/** Window parameters of a panel laid over other apps. */
object OverlayLayoutParams {
    /**
     * A full-width panel at the bottom of the screen, as tall as its content. It takes no focus,
     * so the app below keeps scrolling and typing.
     */
    @JvmStatic fun createLayoutParams(ctx: Context): WindowManager.LayoutParams =
        WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.BOTTOM
            y = DesignSettings.dpToPixels(ctx, 16)
        }
}
