package app.ui

import android.os.Build
import app.activity.OverlayLayoutParams
import app.calls.CompatApi
import app.media.MediaSource
import app.menu2.SwitchTask
import app.ui3.SquircleDrawable
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.util.ButtonFactory
import app.util.DesignSettings
import calendar.sync.CalendarStore
import calendar.sync.ScreenSettings
import app.ui.ScreenRequest as e0_2
import com.synoria.capture.R
import kotlin.math.max

/**
 * Builds and attaches the floating panel for adding another screen, and forwards picker and
 * message requests to the shared AttachController.
 */
internal class OverlayPanel(val controller: AttachController) {
    /** Closes the file picker (ClickHandler's close tap on the picker). */
    val action: () -> Unit = { controller.removePicker() }

    fun showMessage(message: String) {
        controller.host.postMessage(message)
    }

    fun launchApp(source: MediaSource) {
        // Picks the picker key from the source's ordinal: ordinal 1 gives "whatsapp_business" and
        // 3 gives "folder", while every other ordinal, including 0 and 2, falls back to
        // "whatsapp".
        val packageName = when (source.ordinal) {
            1 -> "whatsapp_business"
            3 -> "folder"
            else -> "whatsapp"
        }
        controller.openFilePicker(packageName)
    }

    fun addScreenOverlay(request: e0_2) {
        // Any panel already attached is removed before a new one is built, so repeated calls don't
        // stack overlays.
        controller.removeOverlay()
        val context = controller.context
        // The same ProgressAction class serves both buttons; the second argument, 0 or 1, tells
        // them apart, with 0 wired to Capture and 1 to Cancel below.
        val captureCallback = ProgressAction(controller, 0)
        val cancelCallback = ProgressAction(controller, 1)
        val padding = 16
        val smallGap = 4
        // This value is interpolated into the header and into both content descriptions, so it
        // shows up as text in three places.
        val isLandscape = request.a
        val panel = BlockLayout(context, 10)
        val row = CalendarStore(context, 0)
        panel.setOrientation(1)
        val screenState = row.payload as ScreenSettings
        val fill = screenState.fillColor
        val text = screenState.textColor
        val stroke = screenState.strokeColor
        val arc = DesignSettings.dpToPixelsFloat(context, 20)
        DesignSettings.initTheme()
        val radius = arc * 1.0f
        // A border is drawn only when a stroke colour is set, and then it is at least 1 px, even
        // if 2 dp rounds down to 0 on a low-density screen.
        val borderPx = if (stroke != 0) max(1, DesignSettings.dpToPixels(context, 2)) else 0
        panel.setBackground(SquircleDrawable(fill, radius, borderPx, stroke))
        panel.setElevation(row.toPixels(8).toFloat())
        val columnPadding = row.toPixels(padding)
        val topPadding = row.toPixels(14)
        panel.setPadding(columnPadding, topPadding, columnPadding, row.toPixels(12))
        val headerText = "Screen $isLandscape: scroll to the next part, then tap Capture"
        val headerLabel = TextStyles.createStyledText(context, headerText, TextStyle2.SubheadStrong, text)
        // Live region 1 (polite) makes screen readers announce the header when the panel appears.
        headerLabel.setAccessibilityLiveRegion(1)
        panel.addView(headerLabel)
        val btnRow = row.createRow()
        val cancelBtnText = ButtonFactory.secondaryLabelButton(context, "Cancel", null, SwitchTask(6, cancelCallback))
        cancelBtnText.setContentDescription("Cancel adding another screen")
        // The last argument is the mask of parameters left at their defaults
        val cancelBtnParams = CalendarStore.createLayoutParams(row, 0, 0, null, null, null, Integer.valueOf(smallGap), 30)
        btnRow.addView(cancelBtnText, cancelBtnParams)
        val captureIconId = R.drawable.ic_scan
        val captureBtnText = ButtonFactory.primaryLabelButton(context, "Capture", captureIconId, SwitchTask(7, captureCallback))
        captureBtnText.setContentDescription("Capture screen $isLandscape")
        val captureBtnParams = CalendarStore.createLayoutParams(row, 0, 0, null, null, Integer.valueOf(smallGap), null, 46)
        btnRow.addView(captureBtnText, captureBtnParams)
        val columnParams = CalendarStore.createLayoutParams(row, 0, 0, 10, null, null, null, 123)
        panel.addView(btnRow, columnParams)
        panel.setContentDescription("Adding screen $isLandscape. Scroll the other app, then double tap Capture.")
        // Force-dark handling exists only from API 29, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= 29) {
            CompatApi.disableForceDark(panel)
        }
        // Adding the window can throw; the failure is caught here, and controller.overlay is set
        // only after the view was actually added, so a failed add records no overlay.
        val addResult = runCatching {
            controller.host.app.service.windowManager
                .addView(panel, OverlayLayoutParams.createLayoutParams(controller.context))
        }
        if (addResult.isSuccess) {
            controller.overlay = panel
        }
    }
}
