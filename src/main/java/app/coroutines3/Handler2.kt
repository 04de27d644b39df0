package app.coroutines3

import android.os.Handler

/**
 * Runs work on handler's thread. isNearestFrame marks the one that waits for the next frame.
 */
internal class Handler2(val handler: Handler, val isNearestFrame: Boolean)
