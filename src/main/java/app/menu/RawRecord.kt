/*
 * Holds one raw catalog entry as an immutable data class.
 */
package app.menu

data class RawRecord(
    val id: String,
    val kind: String,
    val label: String,
    val catalogLabel: String,
    val group: String,
    val icon: String,
    val keywords: List<String>,
    val app: String?,
    val appLabel: String,
    val installed: Boolean?,
    val featured: Boolean,
    val edition: String?,
    val url: String,
    val model: String,
    val liveName: String?,
    val how: String?,
) {
    /**
     * Lists every field by name, but under the shorter prefix "Raw" instead of the class name.
     */
    override fun toString(): String =
        "Raw(id=$id, kind=$kind, label=$label, catalogLabel=$catalogLabel, group=$group, icon=$icon, " +
            "keywords=$keywords, app=$app, appLabel=$appLabel, installed=$installed, featured=$featured, " +
            "edition=$edition, url=$url, model=$model, liveName=$liveName, how=$how)"
}
