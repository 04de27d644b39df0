package app.calls

import android.view.View
import app.odoo.sync.CtxRecord
import com.synoria.capture.service.OverlayService

/** A record row on the caller card: kind 0 opens [record] in Odoo through the overlay service. */
class RecordClickListener(val card: CallCardView, val kind: Int, val record: CtxRecord) : View.OnClickListener {
    override fun onClick(v: View?) {
        OverlayService.send { it.openRecord(record.id, record.model) }
    }
}
