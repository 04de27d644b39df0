package app.capture.model

/** How a capture is saved against its duplicate matches: as a NEW record, or as a NOTE on the chosen match. */
enum class SaveChoice { NEW, NOTE }
