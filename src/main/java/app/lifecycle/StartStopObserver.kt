/*
 * Mirrors the observed lifecycle into the host's started flag: true from ON_START and false from
 * ON_STOP. Other events leave the flag unchanged.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import text.font.ChatSheetHost

/** Sets `started` on ON_START and clears it on ON_STOP. */
class StartStopObserver(
    val owner: ChatSheetHost,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) owner.started = true
        else if (event == Lifecycle.Event.ON_STOP) owner.started = false
    }
}
