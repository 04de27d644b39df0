package app.companies

/** Which company picker is open: none, the first-use default question or this capture's. */
enum class PickerMode { NONE, FIRST_USE, THIS_CAPTURE }
