package app.handlers

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

/** Makes the main thread's handler whose messages are not held back by the display's sync barriers. */
object HandlerHolder {
    fun create(): Handler = HandlerCompat.createAsync(Looper.getMainLooper())
}
