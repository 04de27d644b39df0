package app.overlay

import com.synoria.capture.service.OverlayService

/** Ties the bubble's settings to the service whose windows show it. */
class SettingsListener(val windowHost: OverlayService)
