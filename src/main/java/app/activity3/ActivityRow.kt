package app.activity3

/** One mail.activity as the activity screen shows it. */
typealias ActivityRow = Activity2
