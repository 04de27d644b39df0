package scan

/** What one read of the open chat gave. */
sealed class ScanResult

/** The chat's contact: its name (empty when the chat shows only the number) and number. */
class ScanFound(val name: String, val phone: String) : ScanResult()

/** The read failed; [reason] says why. */
class ScanError(val reason: String) : ScanResult()
