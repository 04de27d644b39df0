package app.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Deferred

/** Waits for every task, ignoring failures, then recycles the bitmap. */
private suspend fun recycleBitmap(tasks: List<Deferred<*>>, bitmap: Bitmap) {
    // Every task is awaited first; a failing task never stops the recycle.
    for (task in tasks) {
        runCatching { task.await() }
    }
    runCatching { bitmap.recycle() }
}
