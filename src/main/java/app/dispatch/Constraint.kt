package app.dispatch

/** A condition a scheduled upload job waits for: an unmetered network, an idle device. */
enum class Constraint { NETWORK_UNMETERED, DEVICE_IDLE }
