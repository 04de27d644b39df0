package panel

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

/** One row of the form's save options, e.g. the Google Tasks row; [view] is the row. */
class OptionsBlock(val view: View?) {
    companion object {
        /** The row's switch: the first toggle in [view], null when it holds none. */
        fun findToggle(view: View?): CompoundButton? {
            if (view is CompoundButton) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) findToggle(view.getChildAt(i))?.let { return it }
            }
            return null
        }
    }
}
