package app.ui

import android.view.View
import app.menu.CaptureSuggestion

class RowClickListener(
    val owner: PageHost,
    val item: CaptureSuggestion,
    val kind: Int,
) : View.OnClickListener {

    /**
     * Kind 0 dismisses the suggestion. Any other kind opens its record.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                owner.act.suggestions().remove(item)
                owner.refresh()
            }
            else -> owner.act.openRecord(item.model, item.recordId, item.name, item.detail, item.note, 0)
        }
    }
}
