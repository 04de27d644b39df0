package panels

import android.view.MenuItem
import android.widget.PopupMenu
import app.activity3.Activity2
import app.ui.DbActionTask

/**
 * An activity's menu (ActionRunnable2 6 builds it): item 0 opens it in Odoo, 1 edits it, 2
 * reassigns it and 3 cancels (deletes) it, as the card's own buttons do.
 */
class ActivityMenuListener(private val list: ActivityList, private val activity: Activity2) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val kind = when (item.itemId) {
            0 -> 8
            1 -> 5
            2 -> 6
            3 -> 7
            else -> return false
        }
        DbActionTask(list, activity, kind).execute()
        return true
    }
}
