package app.view

import android.view.ViewTreeObserver

/**
 * A holder of a global-layout [listener] and the [observer] it was added to; [AttachListener]
 * removes the listener when the view is detached.
 */
interface GlobalLayoutHost {
    var observer: ViewTreeObserver?
    val listener: ViewTreeObserver.OnGlobalLayoutListener
}

/** The same holder for a pop-up's layout listener. */
typealias PopupLayoutHost = GlobalLayoutHost
