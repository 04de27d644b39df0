package app.companies

/** Which company picker is open. */
enum class PickerMode { NONE }
