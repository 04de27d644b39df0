/*
 * Runs the TimeZones block on the IO dispatcher for the given host and stores whatever it returns
 * in target.element, so the caller can read it after resuming.
 */
package app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncCoroutine(target: Ref.ObjectRef<Any?>, host: Navigator, type: Int) {
    // Kind 0 runs the loader variant 1, every other kind runs variant 3.
    target.element = withContext(Dispatchers.IO, TimeZones(host, null, if (type == 0) 1 else 3))
}
