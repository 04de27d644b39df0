package app.util

import java.security.MessageDigest
import java.util.ArrayList

object ContactHasher {

    // Hashes the normalized input with the "a:" prefix; null when nothing is left after normalizing.
    fun hashKey(input: String): String? {
        // Normalizing can leave nothing, for example input made only of punctuation or spaces, and
        // that returns null instead of a hash of an empty string.
        val n = normalize(input).ifEmpty { null } ?: return null
        return hashWithPrefix("a:", n)
    }

    // Builds the hashed match keys for phone (c:p:), e-mail (c:e:) and name (c:n:).
    fun buildMatchKeys(rawPhone: String, rawEmail: String, rawName: String?): ArrayList<String> {
        // Holds at most three keys. Each kind is added only when its input passes its check, so
        // the list can be empty.
        val out = ArrayList<String>(3)

        // Phone
        val phoneDigits = PhoneDigits.normalizeDigits(rawPhone)
        if (phoneDigits != null) {
            out.add(hashWithPrefix("c:p:", phoneDigits))
        }

        // Email (must contain @ and be at least 5 chars)
        val email = rawEmail.trim().lowercase().takeIf { it.contains('@') && it.length >= 5 }
        if (email != null) {
            out.add(hashWithPrefix("c:e:", email))
        }

        // Name (must be at least 3 chars after normalization)
        if (rawName != null) {
            val nameNorm = normalize(rawName).takeIf { it.length >= 3 }
            if (nameNorm != null) {
                out.add(hashWithPrefix("c:n:", nameNorm))
            }
        }

        return out
    }

    fun hashWithPrefix(prefix: String, input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        val hex = buildString(bytes.size * 2) {
            bytes.forEachIndexed { idx, b ->
                if (idx > 1) append("")
                append("%02x".format(b))
            }
        }
        // Keeps only the last 16 hex digits, which are the final 8 of the 32 digest bytes, so a
        // key is the prefix plus 16 characters.
        return prefix + hex.takeLast(16)
    }

    /**
     * Letters and digits of any script are kept. Every other run becomes one space and the ends
     * are trimmed, so "O'Brien,  Ann" becomes "o brien ann".
     */
    fun normalize(value: String): String {
        return value
            .lowercase()
            .replace("[^\\p{L}\\p{N}]+".toRegex(), " ")
            .trim()
    }
}
