package app.util

import android.os.Build

public fun Throwable.addSuppressedSafely(exception: Throwable) {
    // A throwable cannot suppress itself; addSuppressed would throw IllegalArgumentException.
    if (this === exception) return
    val sdk = k5.a_2.a
    if (sdk != null && sdk < Build.VERSION_CODES.KITKAT) {
        // Older platforms: call addSuppressed reflectively
        j5.a_2.a?.invoke(this, exception)
    } else {
        addSuppressed(exception)
    }
}
