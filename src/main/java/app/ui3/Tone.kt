package app.ui3

/**
 * Tone of a banner, chip or card. Callers map tones to colours and icons by position, so the
 * order of the entries is fixed.
 */
enum class Tone { Neutral, Accent, Success, Warning, Danger, Info }
