package app.capture.model

import app.menu2.Chunk
import com.synoria.capture.assist.TextHelpers
import app.address.Extraction

/**
 * The kinds of ValueMapper that no caller builds, moved here verbatim: the consent flag of an
 * extraction and the joined parts of a chunk. Any other kind maps to null.
 */
class ValueMapper2(private val kind: Int) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? = when (kind) {
    // True only when consent was given and has not been revoked.
    6 -> (value as Extraction).let { it.consentGiven != null && it.consentRevoked == null }

    22 -> TextHelpers.join(" - ", (value as Chunk).parts)

    23 -> TextHelpers.join(" ", (value as Chunk).parts)

    else -> null
}
}
