package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.capture.model.OdooAddress
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.company.CompanySupport
import com.synoria.capture.ui.OdooWebActivity
import com.synoria.capture.ui.RecordSheetActivity

object UrlRouter {

    /**
     * Opens a recognized Odoo record URL in the record sheet unless the
     * "open_records" preference is "odoo"; everything else goes to
     * [openInWebView]. Returns true if routed.
     */
    fun openUrl(ctx: Context, url: String): Boolean {
        // When the preference or prefs are missing, the value counts as "app", so the record sheet
        // is the default.
        if ((DesignSettings.prefs?.getString("open_records", "app") ?: "app") != "odoo") {
            val base = SessionManager.instance.getSettings().baseUrl
            if (base.isNotEmpty() && OdooAddress.matchesBase(base, url)) {
                val targetRef = OdooAddress.findOdooUrl(url)
                val model = targetRef?.model
                val id = targetRef?.recordId
                // A link that doesn't yield both a model and an id falls through to the web view.
                if (model != null && id != null) {
                    // Company id from the link's cids parameter, 0 when absent.
                    val cid = Regex("[?&#]cids=(\\d+)").find(url)
                        ?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    val i = Intent(ctx, RecordSheetActivity::class.java)
                        .putExtra("rec_model", model)
                        .putExtra("rec_id", id)
                        .putExtra("rec_company", cid)
                    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                    if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(i)
                    return true
                }
            }
        }
        // Also reached when the preference is "odoo" or the link isn't on the base. In those cases
        // the result is whatever the web view returns.
        return openInWebView(ctx, url)
    }

    /**
     * Opens an Odoo URL inside the app's web view. Returns false if the url
     * isn't on the connected base.
     */
    fun openInWebView(ctx: Context, url: String): Boolean {
        val base = SessionManager.instance.getSettings().baseUrl
        // An empty base URL means there is no connection.
        if (base.isEmpty() || !OdooAddress.matchesBase(base, url)) return false
        // Switch the active company first when the link's cids names another one.
        val targetId = runCatching { CompanySupport.parseCidsFromUrl(url) }.getOrDefault(emptyList()).firstOrNull()
        if (targetId != null) {
            val origin = CompanyContext.activeState
            // Switches only for a positive id with a valid profile, and only when it differs from
            // the current selection.
            if (origin != null && targetId > 0 && origin.hasValidProfile() && origin.resolveSelectedId() != targetId) origin.selectId(targetId)
        }
        val i = Intent(ctx, OdooWebActivity::class.java).putExtra("url", url)
        if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
        return true
    }

    /** [openUrl] under the name the overlay's attachment buttons call. */
    fun open(ctx: Context, url: String): Boolean = openUrl(ctx, url)
}
