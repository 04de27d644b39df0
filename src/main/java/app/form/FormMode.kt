package app.form

/** How a record loads into the capture form (CaptureController: UPDATE the record, or add a NOTE to it). */
typealias FormMode = app.capture.model.CaptureMode2
