package com.synoria.capture.ui

import android.content.Intent
import app.ui.Page
import app.ui.RecordPage

/**
 * An Odoo record opened from a link (UrlRouter.openUrl), shown as a bottom sheet over the app that
 * held the link. Extras: rec_model, rec_id and rec_company (0 when the link names none).
 */
class RecordSheetActivity : NavHostActivity() {

    override fun screenFromIntent(intent: Intent): Page {
        val model = intent.getStringExtra("rec_model")
        val id = intent.getIntExtra("rec_id", 0)
        // Without a model and a positive id the sheet opens whatever the base would.
        if (model.isNullOrBlank() || id <= 0) return super.screenFromIntent(intent)
        return RecordPage(id, intent.getIntExtra("rec_company", 0), model)
    }
}
