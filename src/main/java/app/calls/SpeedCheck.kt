package app.calls

import app.ui3.Tone

/**
 * How quickly Odoo answered, from the typical (median) answer time, in the order the speed check
 * page gives its advice; NO_ANSWER when no call succeeded.
 */
enum class Rating(@JvmField val label: String, @JvmField val tone: Tone) {
    FAST("Fast", Tone.Success),
    GOOD("Good", Tone.Success),
    SLOW("Slow", Tone.Warning),
    VERY_SLOW("Very slow", Tone.Danger),
    NO_ANSWER("No answer", Tone.Danger),
}
