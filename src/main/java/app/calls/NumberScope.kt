package app.calls

/**
 * A cached lookup for one number within one scope.
 *
 * @property scope     Scope the lookup was made for.
 * @property number    Number the lookup was made for.
 * @property timestamp Time stamp of the lookup.
 * @property detail    The lookup result.
 * @constructor Creates the record.
 */
class NumberScope(
    val scope: String,
    val number: String,
    val timestamp: Long,
    val detail: LookupResult
)

/** The cached lookup under the name the lookup cache (app.dispatch.AppServices) uses. */
typealias RecordCache = NumberScope
