package popup

import android.content.Context
import android.widget.ListView

/**
 * A popup's item list. While [hoverTask] (a TaggedRunnable of kind 8) waits to resolve the item
 * under the pointer, drawable state changes are held back; the task clears it and applies them.
 */
class DropDownList(context: Context) : ListView(context) {
    var hoverTask: Runnable? = null

    public override fun drawableStateChanged() {
        if (hoverTask != null) return
        super.drawableStateChanged()
    }
}
