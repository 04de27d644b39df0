package app.odoo

/** How a searched field's value is matched: as an e-mail address, a phone number or plain text. */
enum class FieldKind { EMAIL, PHONE, TEXT }
