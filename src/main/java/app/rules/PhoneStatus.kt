package app.rules

/** The verdict of the phone number check. */
enum class PhoneStatus { OK, FORMATTED, INVALID, MULTIPLE, TOO_SHORT, TOO_LONG, LENGTH_UNSURE, FAKE }
