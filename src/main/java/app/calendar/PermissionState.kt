package app.calendar

/** The calendar permission as the phone reports it. */
enum class PermissionState { OK, MISSING, DENIED, NO_ANSWER }
