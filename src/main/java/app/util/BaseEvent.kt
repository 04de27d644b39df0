package app.util

/** Base type of the capture model's events; each subtype carries its own data. */
abstract class BaseEvent
