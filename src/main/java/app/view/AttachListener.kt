/*
 * A single attach-state listener whose behavior is chosen by kind. Kinds 0 and 1 remove a host's
 * global layout listener on detach, then unregister themselves. Kind 2 refreshes a phone lookup
 * panel on attach with two delayed repeats, and drops its pending callbacks on detach. Any other
 * kind cancels the Job of the target's coroutine scope on detach.
 */
package app.view

import android.view.View
import app.dispatch3.Coroutines
import kotlinx.coroutines.Job as JobRef
import kotlinx.coroutines.Job.Key as ScopeKey
import kotlinx.coroutines.CoroutineScope as ScopeHolder
import app.ui.PhoneLookupPanel
import app.ui.RefreshRunnable

class AttachListener(
    val kind: Int,
    val target: Any,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) = onAttachHook(view)

    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            KIND_LAYOUT -> run {
                val target = target as GlobalLayoutHost
                val observer = target.observer
                if (observer != null) {
                    // A ViewTreeObserver that is no longer alive throws when used, so the view's
                    // current observer replaces it first.
                    if (!observer.isAlive) target.observer = view.viewTreeObserver
                    target.observer!!.removeGlobalOnLayoutListener(target.listener)
                }
                // Removing itself makes this listener one-shot for layout hosts.
                view.removeOnAttachStateChangeListener(this)
            }
            KIND_POP -> run {
                val target = target as PopupLayoutHost
                val observer = target.observer
                if (observer != null) {
                    if (!observer.isAlive) target.observer = view.viewTreeObserver
                    target.observer!!.removeGlobalOnLayoutListener(target.listener)
                }
                view.removeOnAttachStateChangeListener(this)
            }
            // A null token clears every callback and message on the handler, including both
            // delayed refreshes. The listener stays registered, so a later attach schedules them
            // again.
            KIND_PHONE -> (target as PhoneLookupPanel).mainHandler.removeCallbacksAndMessages(null)
            else -> onDetachHook(view)
        }
    }

    /**
     * Only kind 2 acts on attach: it refreshes immediately, then again at 1.5 s and at 4 s.
     */
    private fun onAttachHook(view: View) {
        if (kind == KIND_PHONE) {
            val target = target as PhoneLookupPanel
            target.refreshMatches()
            target.mainHandler.postDelayed(RefreshRunnable(target, 0), 1500L)
            target.mainHandler.postDelayed(RefreshRunnable(target, 1), 4000L)
        }
    }

    // Cancels the scope's job, if any, once the view is detached.
    private fun onDetachHook(view: View) {
        ((target as ScopeHolder).coroutineContext[ScopeKey] as JobRef?)?.let { Coroutines.cancel(it) }
    }

    /**
     * Any kind value other than these three falls through to onDetachHook on detach.
     */
    companion object {
        private const val KIND_LAYOUT = 0
        private const val KIND_POP = 1
        private const val KIND_PHONE = 2
    }
}
