/*
 * Holds the phones and emails found on a screen plus optional name, package, web and alternate
 * names; toKey and isEmpty look only at phones and emails.
 */
package app.odoo.sync

import app.calls.PhoneNumbers

data class ScreenKeys(val phones: List<PhoneToken>, val emails: List<String>, val name: String = "", val packageName: String = "", val webUri: String = "", val altNames: List<String> = emptyList()) {
    fun firstPhone(): PhoneToken? = phones.firstOrNull()

    fun toKey(): String {
        // Sorting makes the key independent of list order, and lowercasing ignores email case.
        val normalizedPhones = phones.map { PhoneNumbers.normalizeNumber(it.raw) }.sorted().joinToString(",")
        val normalizedEmails = emails.map { it.lowercase() }.sorted().joinToString(",")
        return normalizedPhones + "|" + normalizedEmails
    }

    val isEmpty: Boolean
        get() = phones.isEmpty() && emails.isEmpty()
    
    
    companion object {
        val EMPTY = ScreenKeys(emptyList(), emptyList())
    }
}
