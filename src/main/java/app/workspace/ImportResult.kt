package app.workspace

import app.shortcut2.Workspace

/**
 * What checking a pasted set-up found: the work mode to add (null when it cannot be used), how
 * many of its shortcuts can be used, the entries left out with why, and the error that stops it.
 */
class ImportResult(
    val workspace: Workspace?,
    val usableCount: Int,
    val skipped: List<String>,
    val error: String?,
)
