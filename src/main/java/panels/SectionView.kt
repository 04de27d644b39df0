package panels

import android.widget.LinearLayout
import common.SectionLoader

/** A view made of sections that load when opened (ActionRunnable2 15 opens one). */
interface SectionView {
    /** Reads section [key] and hands its lines to [done], which fills [into]. */
    fun load(key: String, into: LinearLayout, done: SectionLoader)
}
