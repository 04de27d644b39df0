package app.assist.state

import android.content.Context
import app.calls.SimSupport
import app.util.AppContextHolder

/** Whether a SIM slot holds an active subscription, from the phone's own list. */
class SimProvider(private val context: Context) {
    fun isActive(slot: Int): Boolean = SimSupport.activeSims(context).any { it.slotIndex == slot }
}

/** The SIM check of the app's context; none before the app has one. */
val SimSupport.provider: SimProvider? get() = AppContextHolder.context?.let(::SimProvider)
