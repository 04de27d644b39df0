/*
 * Passes a string for a record to callback, directly when a company is given and otherwise through
 * a background task.
 */
package app.util

import android.os.Handler
import android.os.Looper
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.menu.UrlUtils
import app.ui.BackgroundTask

object RecordNameLoader {
    fun loadName(model: String, id: Int, companyId: Int, callback: (String?) -> Any?) {
        val handler = Handler(Looper.getMainLooper())
        // With a positive companyId the value is a record URL: the session's recordUrl, or, if
        // that throws or is null, a built URL with the company scope appended. callback runs on
        // the calling thread.
        if (companyId > 0) {
            val session = SessionManager.fallbackInstance
            val name = try {
                session.state.recordUrl(id, companyId, model)
            } catch (e: Throwable) {
                null
            } ?: UrlUtils.buildRecordUrl(id, session.getSettings().baseUrl, model)
                ?.let { CompanyContext.appendCompanyScope(companyId, it) }
            callback(name)
            return
        }
        // Otherwise BackgroundTask receives the main-thread handler, and the callback's return
        // value is discarded.
        Thread(BackgroundTask(model, id, handler) { callback(it as String?) ?: Unit }).start()
    }
}
