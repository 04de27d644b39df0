package captures

/** A kept capture draft: its record type id and its field values. */
class CaptureDraft(val type: String, val fields: Map<String, Any?>)
