package app.ui

import android.view.View
import app.menu.CaptureSuggestion

class RowClickListener(
    val owner: RecentRecordsTab,
    val item: CaptureSuggestion,
    val kind: Int,
) : View.OnClickListener {

    /**
     * Kind 0 toggles the record's favourite star. Any other kind opens its record.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                owner.act.navRepository.toggleFavorite(item)
                owner.refresh()
            }
            else -> owner.act.openRecord(item.model, item.id, item.title, item.subtitle, item.modelLabel, 0)
        }
    }
}
