package app.runtime

/**
 * One event of the transport: the name [a] it is logged under, its [encoding], the encoded
 * [payload] and its [metadata] pairs.
 */
class a_2 @JvmOverloads constructor(
    @JvmField val a: String,
    @JvmField val encoding: s0.Encoding,
    @JvmField val payload: ByteArray,
    @JvmField val metadata: Map<String, String> = emptyMap(),
) {
    /** A builder holding this event, to add metadata to. */
    fun toBuilder(): Builder = Builder(a, encoding, payload, LinkedHashMap(metadata))

    class Builder(
        private val name: String,
        private val encoding: s0.Encoding,
        private val payload: ByteArray,
        private val metadata: LinkedHashMap<String, String>,
    ) {
        fun addMetadata(name: String, value: String): Builder = apply { metadata[name] = value }

        fun build(): a_2 = a_2(name, encoding, payload, metadata)
    }
}
