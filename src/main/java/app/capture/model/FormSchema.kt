package app.capture.model

/** A record type as its form reads it (FormWidget hands its [ModelInfo] to the form panel). */
typealias FormSchema = ModelInfo
