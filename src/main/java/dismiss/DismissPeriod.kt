package dismiss

/** How long a dismissal of a My day item lasts. */
enum class DismissPeriod { DAY }
