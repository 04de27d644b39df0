package toolbar

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Work the context toolbar's workers hand back to the main thread: kinds 4 (a record's history)
 * and 5 (its stages) give the worker's Result to the section builder that waits for it; the
 * (window manager, view) form takes a hint view off the window once it has faded, and kind 9 a
 * faded view out of its frame.
 */
class PostedAction(val target: Any?, val kind: Int, val value: Any?) : Runnable {

    constructor(windowManager: WindowManager, view: View) : this(windowManager, -1, view)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            4, 5 -> (target as (Any?) -> Unit)(value)
            9 -> (target as ViewGroup).removeView(value as View)
            -1 -> runCatching { (target as WindowManager).removeView(value as View) }
            else -> throw IllegalArgumentException("PostedAction kind $kind")
        }
    }
}
