/*
 * Click listener that opens its app entry through the owner's act; every kind value does the same.
 */
package app.ui

import android.view.View
import app.menu.AppEntry

class ActionClickListener(val owner: AppsPage, val item: AppEntry, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> { owner.act.openApp(item) }
            else -> { owner.act.openApp(item) }
        }
    }
}
