package actions

import android.content.Context
import app.ui.RecordPage

/**
 * The record page's answer to a loaded record link ([kind] 24, the only one built): the link
 * opens in the browser; without one nothing opens.
 */
class Callback(private val context: Context, private val kind: Int, private val page: RecordPage) : (String?) -> Any? {
    override fun invoke(url: String?): Any? {
        if (url != null) page.host.openUrl(url)
        return Unit
    }
}
