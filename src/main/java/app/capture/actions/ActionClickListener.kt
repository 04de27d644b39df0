package app.capture.actions

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import app.ui3.CompanyFilterView
import app.ui3.CompanyItem

/** A company row of [filterView]'s dropdown: the tap chooses [item] (CompanyFilterView.chooseItem). */
class ActionClickListener(
    val filterView: CompanyFilterView,
    val popup: PopupWindow,
    val searchInput: EditText,
    val item: CompanyItem,
    val listLayout: LinearLayout,
    val context: Context,
) : View.OnClickListener {
    override fun onClick(view: View) {
        filterView.chooseItem(item, popup, listLayout, searchInput)
    }
}
