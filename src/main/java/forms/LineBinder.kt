package forms

import app.calls.CaptureController

/** Joins a [LineForm] to the [actions] its lines use. */
class LineBinder {
    var form: LineForm? = null
    var actions: CaptureController? = null
}
