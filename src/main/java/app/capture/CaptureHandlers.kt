package app.capture

/** The start path's capture handlers are the snapshot builder (built from TaskDispatcher ids 15 to 18). */
typealias CaptureHandlers = app.capture.model.SnapshotBuilder
