package device

/** How sure RomDetector is of the brand and skin it found. */
enum class Confidence { HIGH, MEDIUM, LOW }
