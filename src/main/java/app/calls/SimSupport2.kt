package app.calls

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/**
 * The caller card from the phone's own contacts: the contact's name and company for a number, or
 * null when no contact has it. CallOverlayManager keeps one (kind 0) while READ_CONTACTS is granted.
 */
class SimSupport2(val context: Context, val kind: Int) : CallCardDataLookup {

    override fun find(number: String): CallCardData? {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val contact = runCatching {
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { c -> if (c.moveToFirst()) c.getLong(0) to c.getString(1).orEmpty() else null }
        }.getOrNull() ?: return null
        return CallCardData(number, contactName = contact.second, contactCompany = companyOf(contact.first))
    }

    /** The organization row of the contact, blank when it has none. */
    private fun companyOf(contactId: Long): String = runCatching {
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Organization.COMPANY),
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
            null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else "" }
    }.getOrNull().orEmpty()
}
