/*
 * A FrameLayout whose behavior depends on which constructor built it: each constructor sets mode
 * and stores the matching owner, and each override casts owner back to that type.
 */
package app.calls

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

// Mode 0 closes its NoteComposer when the back key is released;
// mode 1 intercepts touches while the shared flag is set.
class InterceptFrameLayout : FrameLayout {
    val mode: Int
    val owner: Any?

    constructor(context: Context, intercepting: Ref.BooleanRef) : super(context) {
        mode = 1
        owner = intercepting
    }

    constructor(composer: NoteComposer, context: Context) : super(context) {
        mode = 0
        owner = composer
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return when (mode) {
            0 -> when {
                // Only the back key's release is consumed, so the press still reaches the children
                // and the overlay is removed once per release.
                event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
                    (owner as NoteComposer).removeOverlay()
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return when (mode) {
            // The shared flag is read on every touch, so changing element elsewhere starts or
            // stops intercepting at once; while it is false, normal FrameLayout interception
            // applies.
            1 -> (owner as Ref.BooleanRef).element || super.onInterceptTouchEvent(ev)
            else -> super.onInterceptTouchEvent(ev)
        }
    }
}
