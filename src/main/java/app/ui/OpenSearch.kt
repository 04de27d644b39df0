package app.ui

import com.synoria.capture.service.OverlayService

/**
 * Opens [query] from [source] (e.g. "Palette") in the capture form over other apps, as shared
 * text is opened; it waits for the overlay service when that is not up yet.
 */
fun Navigator.openSearch(query: String, source: String) {
    OverlayService.send { it.showShared(query, null, source) }
}
