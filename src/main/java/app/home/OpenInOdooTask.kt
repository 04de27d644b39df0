/*
 * Suspending work behind RecordListScreen. Mode 0 runs a ListQuery on the IO dispatcher, clears
 * the loading flag and renders either the catalog or an error. Any other mode asks for a URL and
 * sets a title message when there is none or it cannot be opened.
 */
package app.home

import app.capture.model.ApiException
import app.filter.ModelCatalog
import app.util.UrlRouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openInOdooTask(screen: RecordListScreen, kind: Int) {
    if (kind == 0) {
        @Suppress("UNCHECKED_CAST")
        val result = withContext(Dispatchers.IO, ListQuery(screen, null, 0)) as Result<ModelCatalog>
        // The flag is cleared before either render, so the Retry button that an error shows can
        // start a new load.
        screen.loading = false
        result.onSuccess { screen.render(it, null) }
        // Non-API failures, and API failures without a message, show the fixed fallback text.
        result.onFailure { screen.render(null,
            (it as? ApiException)?.message ?: "Odoo could not be reached.") }
    } else {
        val url = withContext(Dispatchers.IO, ListQuery(screen, null, 1)) as String?
        if (url == null || !UrlRouter.openUrl(screen.host.context, url))
            screen.host.setTitle("Could not open Odoo.")
    }
}
