package app.ui

import android.view.MenuItem
import android.widget.PopupMenu
import app.activity3.Activity2
import app.ui.ActivityForm as Activity

/**
 * Handles the overflow menu of one activity row: open it, open it in the
 * host, or show it with the assign or cancel panel.
 */
internal class MenuItemHandler(private val screen: ActivityPanel, private val item: Activity2) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // An unknown id does nothing, yet true is always returned, so every click counts as
        // handled.
        when (menuItem.itemId) {
            0 -> screen.openInOdoo(item)
            1 -> screen.host.navigateTo(Activity(item = item))
            2 -> { screen.startPanel = "assign"; screen.showActivity(item) }
            3 -> { screen.startPanel = "cancel"; screen.showActivity(item) }
        }
        return true
    }
}
