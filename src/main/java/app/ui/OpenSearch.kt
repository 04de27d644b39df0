package app.ui

import android.content.Intent
import com.synoria.capture.service.OverlayService

/**
 * Opens [query] from [source] (e.g. "Palette") in the capture form of record type [type] over other
 * apps, as shared text is opened; it starts the overlay service when that is not up yet.
 */
fun Navigator.openSearch(query: String, source: String, type: String? = null) {
    if (!OverlayService.isRunning()) context.startForegroundService(Intent(context, OverlayService::class.java))
    OverlayService.send { it.showShared(query, null, source, type) }
}
