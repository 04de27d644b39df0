package app.ui

import app.rules.KeyValueStore

/**
 * The capture form's contact at one moment (ContactDataBuilder.toPayload), as the activity panel
 * reads it: the record type ([lastSummary]), the captured text ([context]), the contact's name,
 * phone, email and company, the record's title ([form]), the source app ([pendingDraft]) and the
 * form's values with their sources ([savedValues], while a form is open).
 */
class ContactPayload(
    val actionKey: String,
    val hasCompany: Boolean,
    val notes: String,
    val partnerName: String,
    val phone: String,
    val email: String,
    val company: String,
    val recordTitle: String,
    val sourceApp: String,
    val originalRepository: Any?,
    val sourceScreenAvailable: Boolean,
) {
    val lastSummary: String get() = actionKey
    val context: String get() = notes
    val scope: String get() = partnerName
    val service: String get() = phone
    val chatSource: String get() = email
    val followUpView: String get() = company
    val form: String get() = recordTitle
    val pendingDraft: String get() = sourceApp

    /** The open form's values and their sources; null with no form (or none readable). */
    val savedValues: KeyValueStore? = originalRepository as? KeyValueStore

    /** A form is open, so learned values can be put into it. */
    val switchSeeded: Boolean get() = sourceScreenAvailable

    /** Something identifies the contact: a name, phone or email. */
    val isKnownContact: Boolean get() = partnerName.isNotBlank() || phone.isNotBlank() || email.isNotBlank()
}
