package overlay

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import app.ui3.CompanyFilterView

/** The dropdown's "Select all" ([selectAll]) and "Deselect all" buttons of [filterView]. */
class SelectAllClickListener(
    val selectAll: Boolean,
    val filterView: CompanyFilterView,
    val popup: PopupWindow,
    val button: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        filterView.checkAll(selectAll, popup)
    }
}
