package overlay

/** How a capture binds to an existing Odoo record: as a note on it, or as an update of it. */
enum class BoundMode { NOTE, UPDATE }

typealias OverlayState = BoundMode
