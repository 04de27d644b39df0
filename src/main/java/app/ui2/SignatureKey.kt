package app.ui2

/** A signing certificate, equal to another with the same bytes. */
open class SignatureKey(@JvmField val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean = other is SignatureKey && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}

/** The signature of an installed package, compared with the known keys. */
class SignatureBytes(bytes: ByteArray) : SignatureKey(bytes)

/** The keys a trusted package may be signed with; the first one alone counts for a sideloaded store. */
object KnownSignatures {
    @JvmField
    var keys: Array<SignatureKey> = arrayOf()
}

/** The certificates' shared state: the lock object and the application context, set once. */
object ContactCache {
    @JvmField
    val shared = Any()

    @JvmField
    var appContext: android.content.Context? = null
}
