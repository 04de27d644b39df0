package app.sorting

import app.shortcut2.RecordType

/**
 * A find step. All find steps of one workspace merge into a single
 * Find card.
 */
class FindStep(
    val kind: RecordType,
    val label: String?,
    val findModels: List<String>,
) : ListResult()
