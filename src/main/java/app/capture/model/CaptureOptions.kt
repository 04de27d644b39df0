package app.capture.model

/** A capture's save options (what goes onto the record with it), as its checkboxes toggle them. */
typealias CaptureOptions = SaveOptions
