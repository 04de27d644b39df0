package app.menu2

/**
 * One launchable record-create entry of the catalog.
 */
data class CatalogEntry(
    val id: String,
    val model: String,
    val label: String,
    val appKey: String,
    val appName: String,
    val icon: String,
    val colour: String,
    val defaults: Map<String, Any> = emptyMap(),
    val menuPath: String = "",
    val menuId: Int = 0,
    val menuXmlid: String = "",
    val actionId: Int = 0,
    val canCreate: Boolean = true,
    val blockedReason: String? = null,  // why canCreate is false
    val hasForm: Boolean = true,
    val config: Boolean = false,
    val typeId: String? = null,    // non-null ⇒ FIRST_CLASS kind
    val builtin: Boolean = false,
    val details: ModelDetails? = null   // null until loaded
) {
    /**
     * Entries without typeId get a generated key, e.g. id "42" gives "g:42".
     */
    fun getTypeKey(): String = typeId ?: "g:$id"

    /** The model type key of this entry ([getTypeKey]). */
    fun modelKey(): String = getTypeKey()
    val kind: FormKind
        get() {
            // typeId wins outright. Unsupported required fields outrank line fields. With no
            // details loaded the kind is FULL.
            if (typeId != null) return FormKind.FIRST_CLASS
            val d = details
            if (!d?.requiredUnsupported.isNullOrEmpty()) return FormKind.UNSUPPORTED
            if (!d?.lineFields.isNullOrEmpty()) return FormKind.HEADER_ONLY
            return FormKind.FULL
        }
    /**
     * Needs create rights, a form, and no required field that cannot be filled in.
     */
    val isUsable: Boolean
        get() = canCreate && hasForm && kind != FormKind.UNSUPPORTED
}
