/*
 * Describes an intent to launch, made of an optional action, package, class, data URI and string
 * extras, plus an IntentTarget kind. Unset fields default to null, empty extras and GENERIC.
 */
package device

data class IntentSpec(
    val action: String? = null,
    val packageName: String? = null,
    val className: String? = null,
    val dataUri: String? = null,
    val extras: Map<String, String> = emptyMap(),
    val kind: IntentTarget = IntentTarget.GENERIC,
) {
    /** PermissionGuide's form: no data URI, and null extras read as none. */
    constructor(action: String?, packageName: String?, className: String?, kind: IntentTarget, extras: Map<String, String>?) :
        this(action, packageName, className, null, extras ?: emptyMap(), kind)

    val service: IntentTarget get() = kind

    /**
     * Prints every field, including the data URI and the extras, on a single line.
     */
    override fun toString(): String {
        return buildString {
            append("IntentSpec(action=$action, pkg=$packageName, cls=$className")
            append(", data=$dataUri, extras=$extras, kind=$kind)")
        }
    }
}
