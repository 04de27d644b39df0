package app.ui

/**
 * What the activity form's save does after writing the activity: nothing more ([NONE], "Save"),
 * mark it done ([DONE]), or mark it done for the next one to be planned ([NEXT]).
 */
enum class ConnectionState { NONE, DONE, NEXT }
