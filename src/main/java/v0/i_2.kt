package v0

import android.content.Context
import app.runtime.RuntimeClock

/**
 * What a transport backend is created with (kind 3): the application context and the wall and
 * monotonic clocks.
 */
class i_2(
    @JvmField val context: Context,
    @JvmField val wallClock: RuntimeClock,
    @JvmField val monotonicClock: RuntimeClock,
    @JvmField val kind: Int,
)
