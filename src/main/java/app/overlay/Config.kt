package app.overlay

import android.os.Handler

/** Where a captured frame is delivered: the handler of the thread that asked. */
class Config(val handler: Handler)
