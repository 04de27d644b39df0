/*
 * Adds a suppressed exception to a Throwable. Below KitKat it reaches the method reflectively and
 * skips the call when the method is absent.
 */
@file:JvmName("ThrowableUtils")

package app.util

import android.os.Build

public fun Throwable.addSuppressedSafely(exception: Throwable) {
    // addSuppressed throws IllegalArgumentException when a throwable is passed itself.
    if (this === exception) return
    val sdk: Int? = Build.VERSION.SDK_INT
    if (sdk != null && sdk < Build.VERSION_CODES.KITKAT) {
        // Older platforms: call addSuppressed reflectively
        runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()?.invoke(this, exception)
    } else {
        addSuppressed(exception)
    }
}
