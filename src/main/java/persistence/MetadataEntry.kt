package persistence

/** One metadata pair kept with a stored event. */
class MetadataEntry(@JvmField val name: String, @JvmField val value: String)
