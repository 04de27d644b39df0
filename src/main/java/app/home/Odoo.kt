package app.home

import android.content.Context
import app.capture.model.SessionManager
import app.filter.CardData
import app.util.UrlRouter
import java.net.URLEncoder

/** Opens pages of the connected Odoo's web client (nothing without a connection). */
object Odoo {
    /** [path] (e.g. "/odoo/dashboards") on the connected server. */
    fun openWeb(ctx: Context, path: String) {
        val base = SessionManager.instance.getSettings().baseUrl
        if (base.isEmpty()) return
        UrlRouter.openUrl(ctx, base.trimEnd('/') + path)
    }

    /** The card's records in Odoo's list view: its filter's model, else the card's model. */
    fun openWeb(ctx: Context, card: CardData) {
        val model = card.filter?.model ?: card.odooModel
        if (model.isEmpty()) return
        openWeb(ctx, "/web#model=" + URLEncoder.encode(model, "UTF-8") + "&view_type=list")
    }
}
