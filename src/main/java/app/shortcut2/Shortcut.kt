package app.shortcut2

import org.json.JSONArray
import org.json.JSONObject

/* ───────────── Model ───────────── */
data class Shortcut(
  val id: String,
  val kind: RecordType,
  val label: String,
  /** Locale tag → label. */
  val labels: Map<String, String> = emptyMap(),
  val icon: String = "plus",
  val colour: String = "Gray",
  val entryId: String? = null,
  val model: String? = null,
  val defaults: Map<String, DefaultValue> = emptyMap(),
  val pinned: List<String>? = null,
  val findModels: List<String> = emptyList(),
  val menuId: Int = 0,
  val actionId: Int = 0,
  val templateRef: String = ""
) {
  /** The record kind, as the home tiles name it. */
  val type: RecordType get() = kind
  val recordType: RecordType get() = kind

  /** The accent colour's name. */
  val color: String get() = colour

  /** Locale-aware label: the exact tag, then its base language, else [label]. */
  fun labelFor(localeTag: String?): String {
    // Null becomes "" and "_" becomes "-", so "en_US" tries "en-us" and then "en"; blank
    // translations are skipped and [label] is used.
    val t = (localeTag ?: "").lowercase().replace('_', '-')
    labels[t]?.takeIf { it.isNotBlank() }?.let { return it }
    labels[t.substringBefore('-')]?.takeIf { it.isNotBlank() }?.let { return it }
    return label
  }

  /**
   * Keys are short codes, and optional fields are written only when set, so default values never
   * appear in the output.
   */
  fun toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("k", kind.code)
    .put("l", label)
    .put("i", icon)
    .put("c", colour)
    .apply {
      if (labels.isNotEmpty()) { val o = JSONObject(); labels.forEach { (k, v) -> o.put(k, v) }; put("ls", o) }
      if (entryId != null) put("e", entryId)
      if (model != null) put("m", model)
      // "m" is written only for multi values; a missing "m" means single.
      if (defaults.isNotEmpty()) { val o = JSONObject(); defaults.forEach { (k, dv) -> o.put(k, JSONObject().put("v", dv.value).put("l", dv.label).apply { if (dv.multi) put("m", true) }) }; put("d", o) }
      // Null omits "p", but an empty list is still written as an empty array.
      if (pinned != null) put("p", JSONArray(pinned))
      if (findModels.isNotEmpty()) put("fm", JSONArray(findModels))
      if (menuId > 0) put("mi", menuId)
      if (actionId > 0) put("ai", actionId)
      if (templateRef.isNotEmpty()) put("tr", templateRef)
    }

  companion object {
    /** Identifier: lowercase ASCII letter or underscore, then up to 63 of [a-z0-9_]. */
    internal val ID_PATTERN = Regex("^[a-z_][a-z0-9_]{0,63}$")
    /** Dotted lowercase name with up to six segments. */
    internal val DOTTED_ID_PATTERN = Regex("^[a-z0-9_]+(\\.[a-z0-9_]+){0,5}$")
    internal val TOKEN_PATTERN = Regex("^[A-Za-z0-9_-]{1,40}$")
    internal val LOCALE_PATTERN = Regex("^[a-z]{2,3}$")
  }
}
