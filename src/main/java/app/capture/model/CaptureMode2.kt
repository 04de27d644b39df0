package app.capture.model

/** How a capture is saved: a new record, a note or attachment on one, or decided from the plan. */
enum class CaptureMode2 { AUTO, NEW, NOTE, UPDATE, ATTACH }
