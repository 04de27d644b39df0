package app.activity3

/** Where an activity's deadline stands against today. */
enum class ActivityStatus { OVERDUE, TODAY, PLANNED }
