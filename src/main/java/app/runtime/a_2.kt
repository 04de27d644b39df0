package app.runtime

/**
 * One event of the transport: the name [a] it is logged under, its [encoding] and the encoded
 * [payload].
 */
class a_2(@JvmField val a: String, @JvmField val encoding: s0.Encoding, @JvmField val payload: ByteArray)
