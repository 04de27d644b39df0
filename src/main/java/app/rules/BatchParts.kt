package app.rules

/** The progress slot of CaptureActions' batch constructor (its handler); nothing builds or reads it yet. */
class BatchProgress

/** The options slot of CaptureActions' batch constructor (its state); nothing builds or reads it yet. */
class BatchOptions
