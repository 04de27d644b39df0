package app.assist.state

/** What an assistant capture is for: finding the records on screen, or capturing all of it. */
enum class CaptureIntent { FIND_RECORDS, FULL_CAPTURE }
