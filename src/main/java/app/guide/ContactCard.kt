package app.guide

/** Contact details: title, contact name, phone and email; the notes are not kept. */
class ContactCard(
    val title: String,
    val contact: String,
    val phone: String,
    val email: String,
    notes: String)
