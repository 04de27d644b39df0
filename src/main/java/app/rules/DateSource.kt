package app.rules

/** Where a follow-up date came from: the captured text, or what the user typed. */
enum class DateSource { CAPTURED, TYPED }
