package app.media

/**
 * id and name are plain arguments that are not stored.
 */
class GrantInfo(
  val owner: OwnerKind?, id: String, val label: String, name: String,
  val sizeLabel: String?, val ref: String? = null, val kind: String? = null,
)
